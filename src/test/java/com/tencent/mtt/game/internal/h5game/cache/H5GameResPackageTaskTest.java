/*
 * Tests H5GameResPackageTask fetching a game's resource package from an in-process HTTP server.
 * Each test publishes a jar-format zip on StubGameServer through StubH5ResFuncs, then runs the
 * task with fetch. It then checks three things: the listener events the Recorder kept, the files
 * in H5GameCacheManager's sdcard folder, and the JSON record in its data folder. setUp starts a
 * fresh server before every test and points GameEnvUtils at it; tearDown stops it. The validFlag
 * field is read by publish, so once a test sets it, every later publish in that test carries it.
 */
package com.tencent.mtt.game.internal.h5game.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tencent.mtt.game.base.utils.GameEnvUtils;
import com.tencent.mtt.game.stubs.StubGameServer;
import com.tencent.mtt.game.stubs.StubH5ResFuncs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Robolectric supplies the application Context and a main looper that does not run by itself,
 * which is why fetch idles it by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class H5GameResPackageTaskTest {

    /**
     * Resource name given both to getTaskInstance and to putRes; the task's record is read back as
     * <dataCacheFolder>main.json.
     */
    private static final String RES = "main";
    /**
     * Created once per JVM by keystore() and shared by every test, so keytool runs only once.
     */
    private static File sKeystore;

    /**
     * A new temporary folder for each test; it holds the server's files folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private StubGameServer server;
    /**
     * The H5 resource area of the current server, on which publish registers each package.
     */
    private StubH5ResFuncs h5Res;
    /** The valid flag publish hands to the stand-in; non-zero asks the client to drop its files. */
    private int validFlag;

    /** Records every listener call as "name" or "name:value". */
    static class Recorder implements GameCacheFetchListener {
        /**
         * Guarded by the synchronized add and list, because callbacks may come from the worker
         * thread while the test thread reads the list.
         */
        final List<String> events = new ArrayList<>();

        synchronized void add(String e) { events.add(e); }
        synchronized List<String> list() { return new ArrayList<>(events); }
        public void onGameCacheReady(int version) { add("ready:" + version); }
        public void onTaskFinished(int version) { add("finished:" + version); }
        public void onError(int errorCode) { add("error:" + errorCode); }
        public void onStartDownload() { add("startDownload"); }
        /**
         * The progress value is dropped, so tests can only check that some download progress came;
         * unzip progress keeps its value so "unzipProgress:100" can be matched.
         */
        public void onDownloadProgress(int progress) { add("downloadProgress"); }
        public void onDownloadFinished() { add("downloadFinished"); }
        public void onStartUnzip() { add("startUnzip"); }
        public void onUnzipProgress(int progress) { add("unzipProgress:" + progress); }
        public void onUnzipFinished() { add("unzipFinished"); }

        /**
         * Gives "" while no event has come, which fetch treats as not yet ended.
         */
        String last() {
            List<String> l = list();
            return l.isEmpty() ? "" : l.get(l.size() - 1);
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Each test gets a new server on a new port, so the context and the /wup URL are set again
        // before every test.
        GameEnvUtils.setApplicationContext(context);
        // publish writes its zips into this folder, and the server serves them under /files/.
        server = new StubGameServer(tmp.newFolder("files"));
        server.start();
        GameEnvUtils.setGameServerUrl(server.getGameServerUrl());
        h5Res = server.funcs(StubH5ResFuncs.class);
    }

    @After
    public void tearDown() {
        // Stops the HTTP server and its threads so they do not carry over into the next test.
        server.stop();
    }

    @Test
    public void firstFetchDownloadsVerifiesAndCachesVersion2() throws Exception {
        // Three name/content pairs; publish also adds resources.list, so the zip has four entries.
        publish("app1", 2, true, null, "index.js", "var a = 1;", "img/bg.png", "PNG", "c.css", "p{}");
        H5GameResPackageTask task = H5GameResPackageTask.getTaskInstance(context, "app1", RES);
        Recorder rec = fetch(task, 0);

        List<String> ev = rec.list();
        // Only the last event is pinned; the others are checked by membership and relative order.
        assertEquals("finished:2", rec.last());
        for (String e : new String[] {"startDownload", "downloadProgress", "downloadFinished",
                "startUnzip", "unzipProgress:100", "unzipFinished", "ready:2"}) {
            assertTrue(e + " in " + ev, ev.contains(e));
        }
        assertTrue(ev.indexOf("downloadFinished") < ev.indexOf("startUnzip"));
        assertTrue(ev.indexOf("unzipFinished") < ev.indexOf("ready:2"));
        // The folder path is joined directly with file names, so it must end with a separator.
        String sd = H5GameCacheManager.getInstance().getSdcardCacheFolder("app1");
        assertEquals("var a = 1;", read(new File(sd + "index.js")));
        assertEquals("PNG", read(new File(sd + "img/bg.png")));
        JSONObject record = new JSONObject(read(new File(
                H5GameCacheManager.getInstance().getDataCacheFolder("app1") + RES + ".json")));
        assertEquals(2, record.getInt("version"));
        // Three, the published files; resources.list itself is not counted among the resources.
        assertEquals(3, record.getJSONArray("resources").length());
        assertEquals(2, task.getLocalVersion());

        // a second start for the same version answers at once from the finished task
        Recorder again = new Recorder();
        // No looper idling follows, so the finished callback must arrive within start itself.
        task.start(2, again);
        assertEquals(Arrays.asList("finished:2"), again.list());
    }

    @Test
    public void newerVersionRemovesFilesNoLongerListed() throws Exception {
        publish("app2", 2, true, null, "a.js", "old a", "b.js", "old b");
        H5GameResPackageTask task = H5GameResPackageTask.getTaskInstance(context, "app2", RES);
        // getTaskInstance is called once here; the same task object is then reused for the second
        // fetch.
        assertEquals("finished:2", fetch(task, 0).last());

        // Version 3 lists only a.js, so b.js from version 2 is no longer part of the package.
        publish("app2", 3, true, null, "a.js", "new a");
        assertEquals("finished:3", fetch(task, 3).last());
        String sd = H5GameCacheManager.getInstance().getSdcardCacheFolder("app2");
        assertEquals("new a", read(new File(sd + "a.js")));
        assertFalse(new File(sd + "b.js").exists());
        assertEquals(3, task.getLocalVersion());
    }

    @Test
    public void serverDropOfLocalFilesDownloadsItsVersionEvenIfNotNewer() throws Exception {
        publish("app7", 2, true, null, "a.js", "v2 a", "b.js", "v2 b");
        H5GameResPackageTask task = H5GameResPackageTask.getTaskInstance(context, "app7", RES);
        assertEquals("finished:2", fetch(task, 0).last());

        // the server rolls back to version 1 and tells the client to drop what it has
        validFlag = 1;
        publish("app7", 1, true, null, "a.js", "v1 a");
        // The request asks for 3, above local 2; the server answers version 1 together with the
        // drop flag.
        List<String> ev = fetch(task, 3).list();
        assertTrue(ev.toString(), ev.contains("startDownload"));
        assertTrue(ev.toString(), ev.contains("ready:1"));
        assertEquals("finished:1", ev.get(ev.size() - 1));
        String sd = H5GameCacheManager.getInstance().getSdcardCacheFolder("app7");
        assertEquals("v1 a", read(new File(sd + "a.js")));
        assertFalse(new File(sd + "b.js").exists());
        assertEquals(1, task.getLocalVersion());
    }

    @Test
    public void badZipOrServerFailureEndsInError() throws Exception {
        // wrong MD5 from the server
        publish("app3", 2, true, "0123456789abcdef0123456789abcdef", "a.js", "a");
        // errorsOf keeps only the error events, so this asserts exactly one error and no other.
        assertEquals(Arrays.asList("error:" + H5GameResPackageTask.UNZIP_FAILED_MD5_MISMATCH), errorsOf("app3"));

        // an unsigned zip
        publish("app4", 2, false, null, "a.js", "a");
        assertEquals(Arrays.asList("error:" + H5GameResPackageTask.UNZIP_FAILED_SIGNATURE_MISMATCH), errorsOf("app4"));
        // Nothing from the rejected zip may reach the sdcard folder.
        assertFalse(new File(H5GameCacheManager.getInstance().getSdcardCacheFolder("app4")
                + "a.js").exists());

        // the game server cannot be reached
        GameEnvUtils.setGameServerUrl("http://127.0.0.1:1/wup");
        // publish still registers on the running server, but the task uses the unreachable URL.
        publish("app5", 2, true, null, "a.js", "a");
        assertEquals(Arrays.asList("error:" + H5GameResPackageTask.RES_INFO_FETCH_FAILED), errorsOf("app5"));
    }

    @Test
    public void sha1CheckWipesCacheWhenMostFilesAreDamaged() throws Exception {
        publish("app6", 2, true, null, "1.js", "one", "2.js", "two", "3.js", "three", "4.js", "four");
        H5GameResPackageTask task = H5GameResPackageTask.getTaskInstance(context, "app6", RES);
        assertEquals("finished:2", fetch(task, 0).last());

        String sd = H5GameCacheManager.getInstance().getSdcardCacheFolder("app6");
        // Three of the four files get new content, so their SHA1 no longer matches the manifest.
        for (String name : new String[] {"1.js", "2.js", "3.js"}) {
            write(new File(sd + name), "damaged");
        }
        // asking for a version above the local one makes the task ask the server again; the
        // server still has version 2, so only the check of the local files runs
        List<String> ev = fetch(task, 3).list();
        // The exact list: no download events come, since the server still holds the local version
        // 2.
        assertEquals(Arrays.asList("ready:2", "error:" + H5GameResPackageTask.VERIFY_FAILED_TOO_MUCH_SHA1_MISMATCH), ev);
        // The undamaged 4.js is gone as well, so the whole cached copy was removed, not only the
        // damaged files.
        assertFalse(new File(sd + "4.js").exists());
        assertFalse(new File(H5GameCacheManager.getInstance().getDataCacheFolder("app6")
                + RES + ".json").exists());
    }

    // ---- helpers ----

    private List<String> errorsOf(String appId) throws Exception {
        // Fetches with version 0 on the task for appId and keeps the "error:" events in the order
        // they came.
        List<String> errors = new ArrayList<>();
        for (String e : fetch(H5GameResPackageTask.getTaskInstance(context, appId, RES), 0).list()) {
            if (e.startsWith("error:")) {
                errors.add(e);
            }
        }
        return errors;
    }

    /** Starts the task and waits until it has finished or failed and its worker thread ended. */
    private Recorder fetch(H5GameResPackageTask task, int version) throws Exception {
        Recorder rec = new Recorder();
        task.start(version, rec);
        // A 10 second deadline; the AssertionError lists the events that did arrive.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Runs the callbacks posted to the main looper; without this, events posted there
            // would never reach the Recorder.
            ShadowLooper.idleMainLooper();
            String last = rec.last();
            // Waiting for the worker thread as well keeps its file work from overlapping the
            // asserts or the next fetch.
            if ((last.startsWith("finished:") || last.startsWith("error:")) && !workerAlive()) {
                return rec;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("task did not end: " + rec.list());
    }

    /**
     * Matches any live thread with this name, whichever task started it.
     */
    private static boolean workerAlive() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("H5GameResPackageHandler".equals(t.getName()) && t.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a resource zip of the given version (name/content pairs, plus resources.list) as a
     * jar whose manifest holds each file's SHA1-Digest as the JAR format writes it (Base64), signs
     * it with jarsigner unless unsigned, puts it in the server's files folder and registers it on
     * the stand-in.
     */
    private void publish(String appId, int version, boolean signed, String md5, String... files)
            throws Exception {
        // files alternates name and content; an odd count throws at files[i + 1]. Example:
        // ("a.js", "x", "b.js", "y") gives the entries a.js and b.js, then resources.list with
        // "a.js\nb.js\n".
        StringBuilder list = new StringBuilder();
        List<String[]> entries = new ArrayList<>();
        for (int i = 0; i < files.length; i += 2) {
            entries.add(new String[] {files[i], files[i + 1]});
            list.append(files[i]).append('\n');
        }
        entries.add(new String[] {"resources.list", list.toString()});

        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        for (String[] e : entries) {
            Attributes attrs = new Attributes();
            // Base64 of the SHA-1 of the UTF-8 content, computed per entry, resources.list
            // included.
            attrs.putValue("SHA1-Digest", Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-1").digest(e[1].getBytes(StandardCharsets.UTF_8))));
            manifest.getEntries().put(e[0], attrs);
        }
        // For example app1_v2.zip; publishing the same app and version again overwrites the file.
        String zipName = appId + "_v" + version + ".zip";
        File zip = new File(server.getFilesDir(), zipName);
        // The JarOutputStream constructor writes META-INF/MANIFEST.MF before the entries that
        // follow.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(zip), manifest)) {
            for (String[] e : entries) {
                out.putNextEntry(new JarEntry(e[0]));
                out.write(e[1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        if (signed) {
            File ks = keystore();
            // Signs the zip in place with alias "res"; run fails the test with jarsigner's output
            // on a nonzero exit.
            run(tool("jarsigner"), "-keystore", ks.getPath(), "-storetype", "PKCS12",
                    "-storepass", "secret", "-keypass", "secret", zip.getPath(), "res");
        }
        if (md5 == null) {
            // Computed after signing, so the MD5 covers the exact bytes the server will serve.
            md5 = hex("MD5", Files.readAllBytes(zip.toPath()));
        }
        h5Res.putRes(appId, RES, version, server.fileUrl(zipName), md5, validFlag);
    }

    /**
     * Synchronized so that concurrent first calls do not each generate a key.
     */
    private static synchronized File keystore() throws Exception {
        if (sKeystore == null) {
            // Created outside the TemporaryFolder, so it outlives the test that made it.
            File dir = Files.createTempDirectory("h5res-ks").toFile();
            File ks = new File(dir, "res.p12");
            run(tool("keytool"), "-genkeypair", "-keystore", ks.getPath(), "-storetype", "PKCS12",
                    "-storepass", "secret", "-keypass", "secret", "-alias", "res",
                    "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=res", "-validity", "3650");
            sKeystore = ks;
        }
        return sKeystore;
    }

    private static String tool(String name) {
        // Takes keytool and jarsigner from java.home/bin of the running JVM, so that JVM must
        // include them.
        return new File(System.getProperty("java.home"), "bin/" + name).getPath();
    }

    private static void run(String... cmd) throws Exception {
        // stderr is merged into stdout; reading all output before waitFor keeps a full pipe from
        // blocking the tool.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, p.waitFor());
    }

    private static String hex(String algorithm, byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
            // The & 0xff keeps negative bytes at two digits; for example, byte -1 gives "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File f, String s) throws Exception {
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }
}
