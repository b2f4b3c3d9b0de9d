/*
 * Exposes file-system operations to Cordova JavaScript as annotated actions: existence and type
 * checks, directory creation and listing, file create, append, read, copy and delete, size and
 * MD5, and zip and 7z packing and unpacking. Every action takes its first JSON argument as a path
 * and resolves it with FileUtils.getAbsolutePath before building a File, so callers may send any
 * path form that helper accepts. Results return through the CallbackContext, either through the
 * base class success and error helpers or directly, and every failure message is wrapped by
 * getErrJson. The class holds only constants, so actions need no set-up and can be called in any
 * order.
 */
package com.zalrevio.plugin;

import android.text.TextUtils;

import com.zalrevio.core.BaseCordovaPlugin;
import com.zalrevio.core.L;
import com.zalrevio.core.annotation.Action;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.MD5Utils;
import com.zalrevio.core.util.ZipUtils;
import com.zalrevio.plugin.sevenzip.SevenZipCommand;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MFileManager extends BaseCordovaPlugin {

    /**
     * Codes returned by the type action: 0 for a directory, 1 for anything else that exists.
     */
    public static final int FLAG_DIRECTORY = 0;//文件夹
    public static final int FLAG_FILE = 1;//文件

    /**
     * Sends true or false as the success value, so a missing path is not an error here, unlike in
     * type, getLength, md5 and readFile.
     */
    @Action("exists")
    public void exist(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        String pathArg = args.getString(0);
        String path = FileUtils.getAbsolutePath(pathArg);
        File file=new File(path);
        if (file.exists()){
            success(callbackContext,true);
        }else {
            success(callbackContext,false);
        }
    }

    /**
     * Any existing path that is not a directory, including special files, is reported as
     * FLAG_FILE; a missing path goes to the error callback instead of returning a flag.
     */
    @Action("type")
    public void type(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        String pathArg = args.getString(0);
        String path = FileUtils.getAbsolutePath(pathArg);
        File file=new File(path);
        if (file.exists()){
            if (file.isDirectory()){
                success(callbackContext,FLAG_DIRECTORY);
            }else {
                success(callbackContext,FLAG_FILE);
            }
        }else {
            error(callbackContext,getErrJson("文件不存在"));
        }
    }

    /**
     * An existing path of any kind, even a regular file, counts as success, so repeated calls do
     * not fail; mkdirs also creates missing parent directories, and only a failed creation is
     * reported as an error.
     */
    @Action("mkdirs")
    public void mkdirs(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String pathArg = args.getString(0);
        String path = FileUtils.getAbsolutePath(pathArg);
        File file=new File(path);
        if (file.exists()){
            success(callbackContext);
        }else {
            if (file.mkdirs()){
                success(callbackContext);
            }else {
                error(callbackContext,getErrJson("创建目录失败"));
            }
        }
    }

    /**
     * Arguments are the target archive path and a JSON array of source paths; each source is
     * resolved the same way as the target, and the list is passed to ZipUtils.zip in array order.
     */
    @Action("zipFile")
    public void handleZip(JSONArray args, CallbackContext callbackContext) throws JSONException {
        //压缩路径
        String pathArg = args.getString(0);
        String path = FileUtils.getAbsolutePath(pathArg);
        // Any exception from reading the array or zipping, including a JSONException for a missing
        // second argument, becomes an error callback carrying its message instead of being thrown
        // to Cordova.
        try {
            JSONArray filesArr=args.getJSONArray(1);
            File[] files=new File[filesArr.length()];
            for (int i=0;i<filesArr.length();i++){
                String p = FileUtils.getAbsolutePath(filesArr.getString(i));
                files[i]=new File(p);
            }
            ZipUtils.zip(new File(path),files);
            success(callbackContext);
        } catch (Exception e) {
            error(callbackContext,getErrJson("压缩失败:"+e.getMessage()));
        }
    }

    /**
     * Argument 0 is the archive and argument 1 the destination; both are resolved before
     * ZipUtils.unZip runs.
     */
    @Action("unZipFile")
    public void handleUnzip(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String pathArg = args.getString(0);
        String path = FileUtils.getAbsolutePath(pathArg);
        try {
            ZipUtils.unZip(path,FileUtils.getAbsolutePath(args.getString(1)));
            success(callbackContext);
        } catch (Exception e) {
            e.printStackTrace();
            error(callbackContext,getErrJson("解压失败:"+e.getMessage()));
        }
    }

    @Action("createFile")
    public void handleCreateFile(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String pathArg = args.getString(0);
        String path = FileUtils.getAbsolutePath(pathArg);
        if (!TextUtils.isEmpty(path)&&!"null".equalsIgnoreCase(path)&&(path.startsWith("file:///")||path.startsWith("/"))){
            File file = new File(path);
            // When the caller omits the second argument, the file receives the literal text
            // ##Empty, not empty content.
            String content = args.optString(1,"##Empty");
            try {
                FileUtils.generateFile(file,content);
                success(callbackContext);
            } catch (IOException e) {
                L.e(TAG,"文件创建失败:",e);
                error(callbackContext,getErrJson("文件创建失败:"+e.getMessage()));
            }
        }else {
            error(callbackContext,getErrJson("path路径不合法"));
        }
    }

    /**
     * FileUtils.deleteFile decides what is removed; a false return, for whatever reason, becomes a
     * generic delete-failed error.
     */
    @Action("deleteFile")
    public void handleDelete(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String pathArg = args.getString(0);
        String path = FileUtils.getAbsolutePath(pathArg);
        File file = new File(path);
        boolean result = FileUtils.deleteFile(file);
        if (result){
            success(callbackContext);
        }else {
            error(callbackContext,getErrJson("删除失败"));
        }
    }

    /**
     * Copies argument 0 to argument 1; the optional third boolean, false by default, turns the
     * copy into a move by deleting the source afterwards.
     */
    @Action("copyFile")
    public void handleCopyFile(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String pathArg = args.getString(0);
        String path = FileUtils.getAbsolutePath(pathArg);
        String dstPathArg = args.getString(1);
        String dstPath = FileUtils.getAbsolutePath(dstPathArg);
        boolean delete = args.optBoolean(2,false);
        try {
            boolean isCopy = FileUtils.copy(path,dstPath);
            if (isCopy){
                // The source is deleted only after a successful copy, and the action reports
                // success whatever deleteFile returns.
                if (delete)FileUtils.deleteFile(new File(path));//删除源路径文件
                success(callbackContext);
            }else {
                error(callbackContext,getErrJson("复制失败"));
            }
        } catch (IOException e) {
            L.e(TAG,"复制操作失败：",e);
            error(callbackContext,getErrJson("操作失败："+e.getMessage()));
        }
    }

    /**
     * Sends the size as a decimal string, so a 2048-byte file returns "2048"; File.length is
     * defined for regular files, whereas contentsOfDirectory uses FileUtils.getDirOrFileSize.
     */
    @Action("getLength")
    public void getLength(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        String pathArg = args.getString(0);
        String path = FileUtils.getAbsolutePath(pathArg);
        File file=new File(path);
        if (file.exists()){
            callbackContext.success(file.length()+"");
        }else {
            callbackContext.error(getErrJson("file not exists"));
        }
    }

    /**
     * Existence is checked first, so a missing file gets a file not exists error rather than an
     * IOException; the success value is the string MD5Utils.calculateBase64Md5 returns for the
     * resolved path.
     */
    @Action("md5")
    public void getMD5(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        String pathArg = args.getString(0);
        String path = FileUtils.getAbsolutePath(pathArg);
        File file=new File(path);
        if (file.exists()){
            try {
                String md5 = MD5Utils.calculateBase64Md5(path);
                callbackContext.success(md5);
            } catch (IOException e) {
                L.e(TAG,"getMD5: ",e);
                callbackContext.error(getErrJson("getMD5:"+e.toString()));
            }
        }else {
            callbackContext.error(getErrJson("file not exists"));
        }
    }

    /**
     * Loads the whole file into memory and returns it as one string.
     */
    @Action("readFile")
    public void readFile(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        String pathArg = args.getString(0);
        String path = FileUtils.getAbsolutePath(pathArg);
        File file=new File(path);
        if (file.exists()){
            //读取文件
            try {
                FileInputStream inputStream = new FileInputStream(file);

                byte[] bytes = new byte[1024];
                ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
                int length;
                // read returns -1 at end of file; each write copies only length bytes, so a short
                // final read adds no stale bytes from the 1024-byte buffer.
                while ((length = inputStream.read(bytes)) != -1) {
                    arrayOutputStream.write(bytes, 0, length);
                }
                arrayOutputStream.close();
                inputStream.close();
                // String(byte[]) decodes with the platform default charset, which on Android is
                // UTF-8.
                String content = new String(arrayOutputStream.toByteArray());
                callbackContext.success(content);
            } catch (Exception e) {
                callbackContext.error(getErrJson("read fail:"+e.getMessage()));
            }
        }else {
            callbackContext.error(getErrJson("file not exists"));
        }
    }

    /**
     * Uses the same path rule as createFile and also rejects empty content; an existing file is
     * appended to, otherwise the file is created with the content through FileUtils.generateFile.
     */
    @Action("appendContent")
    public void appendContent(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        String pathArg = args.getString(0);
        final String path = FileUtils.getAbsolutePath(pathArg);
        if (!TextUtils.isEmpty(path)&&!"null".equalsIgnoreCase(path)&&(path.startsWith("file:///")||path.startsWith("/"))){
            // There is no default here, unlike createFile: a missing second argument makes
            // getString throw JSONException out of the action, because this line sits outside the
            // try.
            String content = args.getString(1);
            if (TextUtils.isEmpty(content)){
                error(callbackContext,getErrJson("content不能为空"));
            }else {
                File file = new File(path);
                //追加内容到文件：
                try {
                    if (FileUtils.isExistFile(path)){
                        // Opening the FileWriter in append mode keeps the existing bytes and
                        // writes after them, encoding with the default charset.
                        FileWriter writer=new FileWriter(file,true);
                        char[] charbuf=new char[1024];
                        StringReader reader=new StringReader(content);

                        int len=0;
                        // Copies the content through a 1024-char buffer, writing only the len
                        // chars that each read returned.
                        while ((len=reader.read(charbuf))!=-1){
                            writer.write(charbuf,0,len);
                        }
                        // flush runs before close and before success, so buffered chars reach the
                        // file before JavaScript is told the write finished.
                        writer.flush();
                        writer.close();
                        reader.close();

                        success(callbackContext);
                    }else {
                        FileUtils.generateFile(file,content);
                        success(callbackContext);
                    }
                } catch (IOException e) {
                    error(callbackContext,getErrJson("appendwrite fail:"+e.getMessage()));
                }
            }
        }else {
            error(callbackContext,getErrJson("path路径不合法"));
        }
    }

    /**
     * Takes the same arguments as zipFile, but the sources go to SevenZipCommand.compress as
     * resolved path strings, together with the archive path.
     */
    @Action("lzmaFile")
    public void lzmaFile(JSONArray args, CallbackContext callbackContext) throws JSONException {
        //压缩路径
        String pathArg = args.getString(0);
        String path = FileUtils.getAbsolutePath(pathArg);
        try {
            JSONArray filesArr=args.getJSONArray(1);
            String[] files=new String[filesArr.length()];
            for (int i=0;i<filesArr.length();i++){
                files[i] = FileUtils.getAbsolutePath(filesArr.getString(i));
            }
            SevenZipCommand.compress(path,files);
            success(callbackContext);
        } catch (Exception e) {
            error(callbackContext,getErrJson("7z压缩失败:"+e.getMessage()));
        }
    }


    /**
     * Argument 0 is the archive and argument 1 the destination; both are resolved before
     * SevenZipCommand.deCompress runs.
     */
    @Action("unLzmaFile")
    public void unLzmaFile(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String pathArg = args.getString(0);
        String path = FileUtils.getAbsolutePath(pathArg);
        try {
            SevenZipCommand.deCompress(path,FileUtils.getAbsolutePath(args.getString(1)));
            success(callbackContext);
        } catch (Exception e) {
            e.printStackTrace();
            error(callbackContext,getErrJson("解压失败:"+e.getMessage()));
        }
    }

    /**
     * Checks run in order: the raw argument must be non-empty before resolution, then the resolved
     * path must exist and be a directory. Each failure returns at once with its own error message.
     */
    @Action("contentsOfDirectory")
    public void contentsOfDirectory(JSONArray args, CallbackContext callbackContext) throws Exception {
        String path = args.getString(0);
        if (TextUtils.isEmpty(path)) {
            error(callbackContext,getErrJson("缺少必要的参数 path"));
            return;
        }
        path = FileUtils.getAbsolutePath(path);
        File dir = new File(path);
        if (!dir.exists()) {
            error(callbackContext,getErrJson("指定的文件夹路径不存在"));
            return;
        }
        if (!dir.isDirectory()) {
            error(callbackContext,getErrJson("无效的文件夹路径"));
            return;
        }
        File[] files = dir.listFiles();
        JSONArray results = new JSONArray();
        // listFiles returns null on an I/O error; a null result and an empty directory both
        // produce an empty array rather than an error.
        if (files != null && files.length > 0) {
            for (File file : files) {
                results.put(fileFormaterForJson(file));
            }
        }
        success(callbackContext,results);
    }

    /**
     * 文件信息格式化（转json）
     * @param file file instance
     * @return jsonobject
     */
    private JSONObject fileFormaterForJson(File file) throws JSONException {
        // Dates are reported as lastModified milliseconds since the epoch, with 0 for an
        // unreadable entry, and length comes from FileUtils.getDirOrFileSize rather than
        // File.length, so the value for a directory depends on that helper.
        JSONObject obj = new JSONObject();
        obj.put("path", file.getAbsolutePath());
        obj.put("name",file.getName());
        obj.put("isFile", file.isFile());
        obj.put("isHidden", file.isHidden());
        obj.put("isDirectory",file.isDirectory());
        obj.put("lastModified",file.lastModified());
        obj.put("length",FileUtils.getDirOrFileSize(file));
        return obj;
    }
}
