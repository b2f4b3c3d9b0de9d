package com.zalrevio.core;

import android.content.Context;

import com.zalrevio.App;
import com.zalrevio.core.annotation.Action;
import com.zalrevio.core.exception.MArgumentException;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.MD5Utils;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.core.util.ZipUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    public static class ActionPlugin extends BaseCordovaPlugin {
        @Action("echo")
        public void echo(JSONArray args, CallbackContext callbackContext) throws JSONException, MArgumentException {
            if (args.length() == 0) throw new MArgumentException("参数为空");
            callback(7, callbackContext, true, args.getString(0));
        }
    }

    public static class ResultPlugin extends MResultCordovaPlugin {
        @Override
        public boolean onExecute(String action, JSONArray args) throws MArgumentException {
            if ("fail".equals(action)) error(1100, getAction());
            return "fail".equals(action);
        }
    }

    @Test
    public void filePathsCopySizeAndDelete() throws Exception {
        assertEquals("/sdcard/a.txt", FileUtils.getAbsolutePath("file:///sdcard/a.txt"));
        assertEquals("/sdcard/a.txt", FileUtils.getAbsolutePath("/sdcard/a.txt"));
        File dir = tmp.newFolder("src");
        FileUtils.generateFile(new File(dir, "sub/a.txt"), "hello");
        FileUtils.generateFile(new File(dir, "b.txt"), "hi");
        assertTrue(FileUtils.isExistFile(new File(dir, "sub/a.txt").getPath()));
        assertFalse(FileUtils.isExistFile(dir.getPath()));
        String dst = new File(tmp.getRoot(), "dst").getPath();
        assertTrue(FileUtils.copy(dir.getPath(), dst));
        assertEquals(7, FileUtils.getDirOrFileSize(new File(dst)));
        assertFalse(FileUtils.copy(dir.getPath(), new File(dir, "inside").getPath()));
        assertFalse(FileUtils.copy(new File(dir, "none").getPath(), dst));
        assertTrue(FileUtils.deleteFile(new File(dst)));
        assertFalse(new File(dst).exists());
    }

    @Test
    public void zipRoundTripAndEscapingEntry() throws Exception {
        File dir = tmp.newFolder("data");
        FileUtils.generateFile(new File(dir, "sub/a.txt"), "hello");
        File zip = new File(tmp.getRoot(), "a.zip");
        ZipUtils.zip(zip, new File[]{dir});
        File out = tmp.newFolder("out");
        ZipUtils.unZip(zip.getPath(), out.getPath());
        assertEquals("kAFQmDzST7DWlj99KOF/cg==", md5Of("abc"));
        assertEquals(MD5Utils.calculateBase64Md5(new File(dir, "sub/a.txt").getPath()),
                MD5Utils.calculateBase64Md5(new File(out, "data/sub/a.txt").getPath()));

        File evil = new File(tmp.getRoot(), "evil.zip");
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(evil));
        zos.putNextEntry(new ZipEntry("../escaped.txt"));
        zos.write(1);
        zos.close();
        try {
            ZipUtils.unZip(evil.getPath(), out.getPath());
            fail();
        } catch (java.io.IOException expected) {
            assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
        }
    }

    private String md5Of(String text) throws Exception {
        File f = tmp.newFile();
        FileUtils.generateFile(f, text);
        return MD5Utils.calculateBase64Md5(f.getPath());
    }

    @Test
    public void resourcesByName() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("debug", context.getString(ResourceUtils.string(context, "build_type")));
        assertEquals(0, ResourceUtils.string(context, "no_such_string"));
    }

    @Test
    public void pluginResultsAndErrorPaths() throws Exception {
        App app = new App();
        ActionPlugin actionPlugin = new ActionPlugin();
        app.webView.getPluginManager().addService(new org.apache.cordova.PluginEntry("ActionPlugin", actionPlugin));
        ResultPlugin resultPlugin = new ResultPlugin();
        app.webView.getPluginManager().addService(new org.apache.cordova.PluginEntry("ResultPlugin", resultPlugin));

        PluginResult ok = app.call("ActionPlugin", "echo", new JSONArray("[\"x\"]")).last();
        assertEquals(PluginResult.Status.OK.ordinal(), ok.getStatus());
        assertTrue(ok.getKeepCallback());
        JSONObject data = new JSONObject(ok.getMessage());
        assertEquals(7, data.getInt("code"));
        assertEquals("x", data.getString("data"));

        PluginResult arg = app.call("ActionPlugin", "echo", new JSONArray()).last();
        assertEquals(PluginResult.Status.ERROR.ordinal(), arg.getStatus());
        assertEquals("参数为空", arg.getStrMessage());
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(),
                app.call("ActionPlugin", "nothing", new JSONArray()).last().getStatus());

        PluginResult err = app.call("ResultPlugin", "fail", new JSONArray()).last();
        JSONObject errJson = new JSONObject(err.getMessage());
        assertEquals(1100, errJson.getInt("code"));
        assertEquals("fail", errJson.getString("msg"));
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(),
                app.call("ResultPlugin", "other", new JSONArray()).last().getStatus());
    }
}
