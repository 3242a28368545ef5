/*
 * Publishes releases and THOR patches as files in a temporary folder served on port 18089. The
 * tests then check what GameData plans and writes and what SystemTables mirrors. release appends
 * each release to a shared list and rewrites catalog.json from it, so every call makes its release
 * the latest while earlier ones stay reachable as parents. thor assembles patch archives byte by
 * byte in the table (0x30) and single-entry (0x21) layouts. Each test starts with a logged-in
 * LauncherApi, so downloads carry a session.
 */
package eu.ralvoto.korangar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LauncherServer;

/** The rules that GameData and SystemTables rest on, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {
  private static final String BASE = "http://localhost:18089/";
  private static final GameData.Progress QUIET = (done, total, name) -> { };
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private final JSONArray releases = new JSONArray();
  private File files;
  private File directory;
  private LauncherServer server;
  private LauncherApi api;

  @Before
  public void start() throws Exception {
    files = folder.newFolder("data", "files");
    directory = folder.newFolder("game");
    // The server serves the "data" folder, one level above files, so the account file goes there.
    // Its single master account is a beta tester with no game accounts, and the login below uses
    // it.
    put("../accounts.json", "{\"world_name\":\"w\",\"masters\":[{\"email\":\"a\",\"password\":\"p\",\"name\":\"n\",\"beta\":true,\"accounts\":[]}]}".getBytes());
    server = new LauncherServer(18089, files.getParentFile());
    api = new LauncherApi(channel(BASE), "ab".repeat(32), null);
    api.setSession(api.call("POST", "/launcher/auth/login", new JSONObject().put("email", "a").put("password", "p")).getString("session_token"));
  }

  @After
  public void stop() {
    server.close();
  }

  private static Channel channel(String base) {
    return new Channel("test", base.replaceAll("/$", ""), base + "catalog/", base + "patch/list.txt", base + "patch/");
  }

  private void put(String path, byte[] bytes) throws IOException {
    File file = new File(files, path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), bytes);
  }

  /** Publishes a release with its files (name, bytes pairs) as the latest; returns its manifest hash. */
  private String release(String name, String kind, String parent, Object... entries) throws Exception {
    JSONArray list = new JSONArray();
    for (int index = 0; index < entries.length; index += 2) {
      byte[] bytes = (byte[]) entries[index + 1];
      // entries alternates names and bytes, so the index steps by two; each file is listed with
      // its size and SHA-256.
      put("catalog/" + name + "/" + entries[index], bytes);
      list.put(new JSONObject().put("name", entries[index]).put("size", bytes.length).put("sha256", GameData.sha256(bytes)));
    }
    byte[] index = new JSONObject().put("files", list).toString().getBytes();
    put("catalog/" + name + "/index.json", index);
    // The manifest hash is taken over the exact index bytes, and a later release names this one as
    // its parent by the returned value.
    releases.put(new JSONObject().put("release", name).put("kind", kind).put("index", name + "/index.json")
        .put("manifest_sha256", GameData.sha256(index)).put("parent_manifest_sha256", parent));
    put("catalog/catalog.json", new JSONObject().put("latest", name).put("releases", releases).toString().getBytes());
    return GameData.sha256(index);
  }

  private GameData gameData() {
    return new GameData(RuntimeEnvironment.getApplication(), channel(BASE), directory, api);
  }

  private static byte[] ini(String... archives) {
    StringBuilder text = new StringBuilder("[Data]\r\n");
    // Example: ini("a.grf", "b.grf") gives "[Data]\r\n0=a.grf\r\n1=b.grf\r\n".
    for (int index = 0; index < archives.length; index++) text.append(index).append('=').append(archives[index]).append("\r\n");
    return text.toString().getBytes();
  }

  @Test
  public void releaseChainResolvesNewestFirstAndRefusesBrokenReleases() throws Exception {
    String base = release("r1", "full", null, "GRF.INI", ini("a.grf", "b.grf"), "a.grf", new byte[10]);
    release("r2", "patch", base, "A.GRF", new byte[6]);
    GameData.Plan plan = gameData().plan();
    assertNull(plan.error);
    // r2 is the newest release, and its A.GRF stands for r1's a.grf despite the case. b.grf is
    // listed in GRF.INI but shipped by no release, so it becomes a placeholder. missingBytes is 6,
    // the size of r2's A.GRF.
    assertEquals("r2", plan.release);
    assertEquals(BASE + "catalog/r2/A.GRF", plan.entries.get(0).url);
    assertTrue(plan.entries.get(1).isPlaceholder());
    assertEquals(6, plan.missingBytes);
    // Each failing release below becomes the latest, so plan judges only its chain. r3 names an
    // unknown parent and r4 has no GRF.INI. r5's GRF.INI is overwritten after its hash was
    // recorded, and r6 lists a path that leaves the folder.
    release("r3", "patch", "unknown", "a.grf", new byte[1]);
    assertEquals("Game data: release chain for r3 has no base", gameData().plan().error);
    release("r4", "full", null, "a.grf", new byte[1]);
    assertEquals("Game data: GRF.INI is missing from release r4", gameData().plan().error);
    release("r5", "full", null, "GRF.INI", ini("a.grf"));
    put("catalog/r5/GRF.INI", ini("b.grf"));
    assertEquals("Game data: GRF.INI hash mismatch", gameData().plan().error);
    release("r6", "full", null, "GRF.INI", ini("../a.grf"));
    assertEquals("Game data: unsupported archive path in GRF.INI: ../a.grf", gameData().plan().error);
  }

  @Test
  public void syncResumesVerifiesWritesPlaceholdersAndRemovesOrphans() throws Exception {
    byte[] archive = "0123456789abcdefghij".repeat(50).getBytes();
    release("r1", "full", null, "GRF.INI", ini("a.grf", "b.grf"), "a.grf", archive);
    // Three stray files: sync should remove old.GRF and cache.7z as orphans and leave notes.txt
    // alone.
    for (String name : new String[] { "old.GRF", "cache.7z", "notes.txt" }) GameData.writeAtomically(new File(directory, name), new byte[1]);
    GameData data = gameData();
    // A part file whose five bytes differ from the archive's start. The completed download fails
    // its hash, the error asks for a retry, and the part file is deleted.
    GameData.writeAtomically(new File(directory, "a.grf.part"), "wrong".getBytes());
    Exception failed = assertThrows(IOException.class, () -> data.sync(data.plan(), QUIET));
    assertEquals("a.grf failed verification, please retry", failed.getMessage());
    assertFalse(new File(directory, "a.grf.part").exists());
    // A correct 300-byte prefix of the 1000-byte archive lets the next sync resume and finish with
    // the full file.
    GameData.writeAtomically(new File(directory, "a.grf.part"), Arrays.copyOf(archive, 300));
    data.sync(data.plan(), QUIET);
    assertArrayEquals(archive, GameData.readOrNull(new File(directory, "a.grf")));
    assertArrayEquals(GameData.EMPTY_GRF, GameData.readOrNull(new File(directory, "b.grf")));
    assertArrayEquals(ini("a.grf", "b.grf"), GameData.readOrNull(new File(directory, "GRF.INI")));
    assertFalse(new File(directory, "old.GRF").exists());
    assertFalse(new File(directory, "cache.7z").exists());
    assertTrue(new File(directory, "notes.txt").exists());
    assertEquals(0, data.plan().missingBytes);
    // A damaged placeholder is rewritten by prepareLaunch without a new download.
    GameData.writeAtomically(new File(directory, "b.grf"), new byte[1]);
    data.prepareLaunch(data.plan());
    assertArrayEquals(GameData.EMPTY_GRF, GameData.readOrNull(new File(directory, "b.grf")));
  }

  @Test
  public void downloadRestartsWhenTheServerIgnoresRange() throws Exception {
    byte[] archive = "0123456789".repeat(30).getBytes();
    release("r1", "full", null, "GRF.INI", ini("a.grf"), "a.grf", archive);
    GameData.Plan plan = gameData().plan();
    // This server answers every request with 200 and the whole archive, whatever Range header was
    // sent.
    HttpServer ignoring = Ui.serve(18090, exchange -> {
      exchange.sendResponseHeaders(200, archive.length);
      exchange.getResponseBody().write(archive);
    });
    try {
      GameData data = new GameData(RuntimeEnvironment.getApplication(), channel(BASE), directory, new LauncherApi(channel(BASE), "k", null));
      // Only this entry's URL points at that server; the plan itself still comes from the catalog.
      plan.missing.set(0, new GameData.Entry("a.grf", "http://localhost:18090/a.grf", archive.length, GameData.sha256(archive)));
      GameData.writeAtomically(new File(directory, "a.grf.part"), "wrong".getBytes());
      // The stale "wrong" part has to be dropped: appending the full 300-byte body to it would
      // give 305 bytes, which the check below rules out.
      data.sync(plan, QUIET);
      assertArrayEquals(archive, GameData.readOrNull(new File(directory, "a.grf")));
    } finally {
      ignoring.stop(0);
    }
  }

  private static byte[] le(int value) {
    return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
  }

  private static byte[] deflate(byte[] bytes) {
    Deflater deflater = new Deflater();
    deflater.setInput(bytes);
    deflater.finish();
    // 64 spare bytes cover deflate's overhead for the small inputs used here; the result is cut to
    // the length actually written.
    byte[] out = new byte[bytes.length + 64];
    return Arrays.copyOf(out, deflater.deflate(out));
  }

  /** A THOR patch: mode 0x30 with a table of (path, bytes or null for a removal), or mode 0x21 with one entry. */
  private static byte[] thor(int mode, Object... entries) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write("ASSF (C) 2007 Aeomin DEV".getBytes(StandardCharsets.US_ASCII));
    out.write(new byte[] { 0, 0, 0, 0, 0, (byte) mode, 0, 0 });
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    ByteArrayOutputStream table = new ByteArrayOutputStream();
    // Table mode: the data follows the table's size and offset; single-entry mode reads no offset.
    int start = out.size() + 8;
    for (int index = 0; index < entries.length; index += 2) {
      byte[] name = ((String) entries[index]).getBytes(StandardCharsets.US_ASCII);
      byte[] data = (byte[]) entries[index + 1];
      // Each table record holds a name-length byte, the name and a removal flag (1 removes the
      // file). Kept files then add the data offset, the packed size and the unpacked size as
      // little-endian ints.
      table.write(name.length);
      table.write(name);
      table.write(data == null ? 1 : 0);
      if (data == null) continue;
      byte[] packed = deflate(data);
      table.write(le(start + body.size()));
      table.write(le(packed.length));
      table.write(le(data.length));
      // The single-entry layout writes a zero byte, the packed and unpacked sizes and the name
      // right after the header, ahead of the data.
      if (mode == 0x21) {
        out.write(0);
        out.write(le(packed.length));
        out.write(le(data.length));
        out.write(name.length);
        out.write(name);
      }
      body.write(packed);
    }
    byte[] packedTable = deflate(table.toByteArray());
    if (mode == 0x30) {
      out.write(le(packedTable.length));
      // The table's offset is where it will sit, right after the body: with one 11-byte packed
      // file that is 40 + 11 = 51.
      out.write(le(start + body.size()));
    }
    body.writeTo(out);
    if (mode == 0x30) out.write(packedTable);
    return out.toByteArray();
  }

  private String table(String name) throws IOException {
    byte[] bytes = GameData.readOrNull(new File(directory, "System/" + name));
    return bytes == null ? null : new String(bytes);
  }

  @Test
  public void systemTablesMirrorPatchesInListOrder() throws Exception {
    SystemTables tables = new SystemTables(channel(BASE), directory, api);
    // a.thor mixes two files to mirror (a backslash, mixed-case name and a later removal target),
    // a path escaping System/, a bare directory entry and a file outside System/.
    put("patch/a.thor", thor(0x30, "System\\Item.lub", "one".getBytes(), "System/gone.lub", "bye".getBytes(),
        "System/../evil.lub", "x".getBytes(), "System/", new byte[0], "data\\map.gat", "m".getBytes()));
    put("patch/b.thor", thor(0x30, "SYSTEM/item.LUB", "two".getBytes(), "System/gone.lub", null));
    put("patch/c.thor", thor(0x21, "System\\single.lub", "solo".getBytes()));
    // The comment line is skipped; the number before each name decides the order.
    put("patch/list.txt", "// order\n7 a.thor\n".getBytes());
    assertTrue(tables.sync(QUIET));
    // The backslash path is stored as System/ with the file name in lower case.
    assertEquals("one", table("item.lub"));
    assertEquals("bye", table("gone.lub"));
    assertFalse(new File(directory, "evil.lub").exists());
    assertFalse(new File(directory, "data").exists());
    // patchList sorts by number, so the patches apply as a (7), b (9), c (12): b's item.lub
    // replaces a's, and b removes gone.lub.
    put("patch/list.txt", "12 c.thor\n9 b.thor\n7 a.thor\n".getBytes());
    assertTrue(tables.sync(QUIET));
    assertEquals("two", table("item.lub"));
    assertNull(table("gone.lub"));
    assertEquals("solo", table("single.lub"));
    // Nothing new in the list, so sync reports no change.
    assertFalse(tables.sync(QUIET));
    // Lines without a number, such as "note", are dropped; a name with a path is refused.
    assertEquals(List.of("a.thor", "b.thor"), SystemTables.patchList("12 b.thor\r\n3 a.thor\nnote\n"));
    assertThrows(IOException.class, () -> SystemTables.patchList("1 ../x.thor"));
  }

  @Test
  public void damagedPatchIsRefusedAndDiscarded() throws Exception {
    // The patch's data.integrity entry gives System/x.lub a hash that does not match its content.
    put("patch/d.thor", thor(0x30, "System/x.lub", "x".getBytes(), "data.integrity", "System/x.lub=0x1234\n".getBytes()));
    put("patch/list.txt", "1 d.thor\n".getBytes());
    Exception refused = assertThrows(IOException.class, () -> new SystemTables(channel(BASE), directory, api).sync(QUIET));
    assertEquals("d.thor: damaged patch, please retry", refused.getMessage());
    assertFalse(new File(directory, "patches/d.thor").exists());
    assertNull(table("x.lub"));
  }
}
