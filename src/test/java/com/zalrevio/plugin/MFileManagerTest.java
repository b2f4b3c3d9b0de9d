/*
 * Exercises MFileManager's file actions inside a JUnit TemporaryFolder. Helpers pack varargs into
 * a JSONArray: ok asserts OK and returns the reply as text, and err asserts ERROR and returns the
 * msg field of the JSON reply. fileActions chains create, append, read, length, hash, move-copy,
 * listing and delete on the same files, so each step builds on the previous one.
 * zipAnd7zRoundTrips compresses a tree plus a single file and checks both extractions, and
 * errorAnswers fixes the exact error texts.
 */
package com.zalrevio.plugin;

import com.zalrevio.App;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MFileManagerTest {

    /**
     * A fresh directory for each test, deleted afterwards, so files from one test never reach
     * another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private App app;
    private String root;

    @Before
    public void setUp() throws Exception {
        app = new App();
        root = tmp.getRoot().getAbsolutePath();
    }

    private PluginResult call(String action, Object... args) {
        // Arrays.asList keeps argument order; nested JSONArrays and booleans go into the array as
        // they are.
        return app.call("MFileManager", action, new JSONArray(Arrays.asList(args))).last();
    }

    private String ok(String action, Object... args) {
        PluginResult result = call(action, args);
        assertEquals(action + " " + result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        // String replies are unwrapped with getStrMessage; other message types are compared by
        // their JSON text, for example "false" from exists.
        return result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
    }

    private String err(String action, Object... args) throws Exception {
        PluginResult result = call(action, args);
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage()).getString("msg");
    }

    @Test
    public void fileActions() throws Exception {
        String a = root + "/dir/a.txt";
        ok("createFile", "file://" + a, "你好");
        ok("appendContent", a, " world");
        assertEquals("你好 world", ok("readFile", "file://" + a));
        byte[] bytes = "你好 world".getBytes(StandardCharsets.UTF_8);
        // The length is in UTF-8 bytes: two 3-byte characters plus " world" gives 6 + 6 = 12.
        assertEquals(String.valueOf(bytes.length), ok("getLength", a));
        // The md5 action answers the Base64 of the raw 16-byte digest, not hex.
        assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(bytes)), ok("md5", a));
        // appendContent on a file that doesn't exist creates it.
        ok("appendContent", root + "/new.txt", "x");
        assertEquals("x", ok("readFile", root + "/new.txt"));

        ok("mkdirs", root + "/copy/sub");
        // With true as the third argument the source is gone after copying, as the next exists
        // check shows.
        ok("copyFile", a, root + "/copy/sub/b.txt", true);
        assertEquals("false", ok("exists", a));
        assertEquals("true", ok("exists", root + "/copy/sub/b.txt"));
        // type answers "0" for a directory and "1" for a file.
        assertEquals("0", ok("type", root + "/copy"));
        assertEquals("1", ok("type", root + "/copy/sub/b.txt"));

        JSONArray list = new JSONArray(call("contentsOfDirectory", root + "/copy").getMessage());
        assertEquals(1, list.length());
        JSONObject sub = list.getJSONObject(0);
        assertEquals("sub", sub.getString("name"));
        assertTrue(sub.getBoolean("isDirectory"));
        // A directory entry's length is the size of what it holds: sub contains only b.txt, so 12
        // bytes.
        assertEquals(bytes.length, sub.getLong("length"));

        // deleteFile removes a non-empty directory with its contents.
        ok("deleteFile", root + "/copy");
        assertFalse(new File(root + "/copy").exists());
    }

    @Test
    public void zipAnd7zRoundTrips() throws Exception {
        File src = tmp.newFolder("src");
        Files.write(new File(src, "top.txt").toPath(), "top".getBytes(StandardCharsets.UTF_8));
        new File(src, "dir/empty").mkdirs();
        Files.write(new File(src, "dir/in.bin").toPath(), new byte[]{0, 1, 2, (byte) 255});
        File one = tmp.newFile("one.txt");
        Files.write(one.toPath(), "one".getBytes(StandardCharsets.UTF_8));
        JSONArray files = new JSONArray(Arrays.asList(src.getAbsolutePath(), "file://" + one.getAbsolutePath()));

        ok("zipFile", root + "/out/a.zip", files);
        ok("unZipFile", root + "/out/a.zip", root + "/unzip");
        ok("lzmaFile", root + "/out/a.7z", files);
        ok("unLzmaFile", "file://" + root + "/out/a.7z", root + "/un7z");
        // Both archives must keep the folder name "src", the empty directory and the binary bytes,
        // and place the single file at the archive root.
        for (String out : new String[]{"/unzip", "/un7z"}) {
            File dir = new File(root + out);
            assertEquals("top", new String(Files.readAllBytes(new File(dir, "src/top.txt").toPath()), StandardCharsets.UTF_8));
            assertArrayEquals(new byte[]{0, 1, 2, (byte) 255}, Files.readAllBytes(new File(dir, "src/dir/in.bin").toPath()));
            assertTrue(new File(dir, "src/dir/empty").isDirectory());
            assertEquals("one", new String(Files.readAllBytes(new File(dir, "one.txt").toPath()), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void errorAnswers() throws Exception {
        String missing = root + "/missing";
        assertEquals("文件不存在", err("type", missing));
        assertEquals("file not exists", err("readFile", missing));
        assertEquals("删除失败", err("deleteFile", missing));
        assertEquals("复制失败", err("copyFile", missing, root + "/b"));
        assertEquals("指定的文件夹路径不存在", err("contentsOfDirectory", missing));
        // Only the prefix is checked because the failure detail follows the colon.
        assertTrue(err("lzmaFile", root + "/a.7z", new JSONArray().put(missing)).startsWith("7z压缩失败:"));
        assertTrue(err("unLzmaFile", missing, root + "/out").startsWith("解压失败:"));
        assertEquals("content不能为空", err("appendContent", root + "/a.txt", ""));
        // A relative path is rejected.
        assertEquals("path路径不合法", err("createFile", "dir/a.txt", "x"));
        assertEquals("缺少必要的参数 path", err("contentsOfDirectory", ""));
        // The appendContent call with empty content created no file.
        assertFalse(new File(root + "/a.txt").exists());
    }
}
