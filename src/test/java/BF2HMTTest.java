/*
 * Starts the heightmap tool against a game folder of made-up mods and levels, then drives its
 * trees, buttons and file dialogs as a user would, checking the trees, the size table, the log,
 * the shown image and the raw tiles written into a level. Each test rebuilds the levels and opens
 * a fresh window in start(). Tests reach the window's private fields through field() and run Swing
 * steps on the event thread through onEdt(). Buttons that open a modal dialog go through click(),
 * which waits for the dialog, answers it with choose() or press(), and returns once the click's
 * handler has finished.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Transparency;
import java.awt.Window;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Drives the window as a user does. Surefire puts stubs/ first on PATH and points InstallDir at
// target/game, so the program finds that folder through getGameDir and stubs/reg.
public class BF2HMTTest
{
    /**
     * Gives each test a fresh folder for images and other game folders, removed after the test;
     * newFile fails if the name already exists.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final File game = new File(System.getenv("InstallDir"));
    private BF2HMT app;

    @Before
    public void start() throws Exception
    {
        // The file holds two setSize lines and a bit depth; the size test expects 65 in row 0 and
        // 17 in row 1.
        makeLevel(game, "bf2", "alpha", "heightmap.setSize 65 65\nheightmap.setBitDepth 16\nheightmap.setSize 17 17\n");
        // No Heightdata.con here, so selecting beta must log a read error.
        makeLevel(game, "bf2", "beta", null);
        makeLevel(game, "xpack", "gamma", null);
        // The window is built on the event thread, as Swing components must be.
        onEdt(() -> app = new BF2HMT());
    }

    @Test
    public void startFindsTheGameAndListsTheFirstModsLevels() throws Exception
    {
        // Absolute paths are compared because the environment value may be relative.
        assertEquals(game.getAbsolutePath(), app.gamePath.getAbsolutePath());
        assertEquals(Arrays.asList("bf2", "xpack"), names("jTree2"));
        assertEquals(Arrays.asList("alpha", "beta"), names("jTree1"));
    }

    @Test
    public void selectingAModListsItsLevels() throws Exception
    {
        // Row 0 is the root, so row 2 is its second child, xpack.
        select("jTree2", 2);
        assertEquals(Arrays.asList("gamma"), names("jTree1"));
    }

    @Test
    public void selectingALevelShowsItsSizesOrLogsTheMissingFile() throws Exception
    {
        select("jTree1", 1);
        assertEquals(65, app.tableModel.getValueAt(0, 1));
        assertEquals(17, app.tableModel.getValueAt(1, 1));

        select("jTree1", 2);
        // A level without Heightdata.con leaves both sizes at 0.
        assertEquals(0, app.tableModel.getValueAt(0, 1));
        assertEquals(0, app.tableModel.getValueAt(1, 1));
        assertTrue(log().contains("ERROR: Couldn't read: " + new File(game, "mods/bf2/Levels/beta/Heightdata.con")));
    }

    @Test
    public void browseListsTheChosenGamesMods() throws Exception
    {
        File other = tmp.newFolder("other");
        makeLevel(other, "desert", "dunes", null);
        makeLevel(other, "forest", "pines", null);

        // jButton1 opens a file chooser, answered with the other game folder.
        click("jButton1", dialog -> choose(dialog, other));
        assertEquals(other.getPath(), app.gamePath.getPath());
        assertEquals(Arrays.asList("desert", "forest"), names("jTree2"));
        assertEquals(Arrays.asList("dunes"), names("jTree1"));

        select("jTree2", 2);
        assertEquals(Arrays.asList("pines"), names("jTree1"));
    }

    @Test
    public void openShowsTheImageWithItsGridOrRejectsAnUnknownFile() throws Exception
    {
        select("jTree1", 1);
        File png = heightmap(false);

        click("jButtonOpen", dialog -> choose(dialog, png));
        assertTrue(log().contains("Opened: " + png.getAbsolutePath()));
        // The display takes the image's own width, 96; 64 and 32 are the right and top edges of
        // the image's centre third.
        assertEquals(96, ((Component) field("displayJAI1")).getPreferredSize().width);
        assertEquals(64, ((Component) field("jLabel2")).getX());
        assertEquals(32, ((Component) field("jLabel3")).getY());
        assertTrue(((Component) field("jButtonProcess")).isEnabled());

        File text = tmp.newFile("notes.txt");
        Files.write(text.toPath(), "no image".getBytes());
        click("jButtonOpen", dialog -> choose(dialog, text));
        assertTrue(log().contains("ERROR: Unknown file type."));
        assertFalse(((Component) field("jButtonProcess")).isEnabled());
    }

    @Test
    public void exportWritesNineTilesIntoTheLevelAndAgainTheSame() throws Exception
    {
        select("jTree1", 1);
        File png = heightmap(false);
        click("jButtonOpen", dialog -> choose(dialog, png));

        File level = new File(game, "mods/bf2/Levels/alpha");
        List<byte []> first = new ArrayList<byte []>();
        // Process asks for confirmation, answered with Yes.
        click("jButtonProcess", dialog -> press(dialog, "Yes"));
        assertTrue(log().endsWith("Processing...\nDone!\n"));
        for (String name : new String [] {"HeightmapPrimary", "HeightmapSecondary_R1U1", "HeightmapSecondary_R1",
                                           "HeightmapSecondary_R1D1", "HeightmapSecondary_U1", "HeightmapSecondary_D1",
                                           "HeightmapSecondary_L1U1", "HeightmapSecondary_L1", "HeightmapSecondary_L1D1"})
        {
            first.add(Files.readAllBytes(new File(level, name + ".raw").toPath()));
        }
        // The primary tile holds 65 by 65 samples of two bytes each, 8450 bytes; each secondary
        // tile holds 17 by 17 samples of one byte, 289 bytes.
        assertEquals(65 * 65 * 2, first.get(0).length);
        for (int i=1; i<9; i++) assertEquals(17 * 17, first.get(i).length);

        // Turned half a turn, the centre tile's lower half (60000) comes first, low byte first.
        byte [] primary = first.get(0);
        // 60000 is 0xEA60, so byte 0 must be 0x60 and byte 1 0xEA.
        assertEquals(60000, (primary[0] & 0xFF) | (primary[1] & 0xFF) << 8);

        // A second export over the existing files must give the same bytes.
        click("jButtonProcess", dialog -> press(dialog, "Yes"));
        assertArrayEquals(primary, Files.readAllBytes(new File(level, "HeightmapPrimary.raw").toPath()));
        assertArrayEquals(first.get(8), Files.readAllBytes(new File(level, "HeightmapSecondary_L1D1.raw").toPath()));

        // With an alpha band the image is read as TYPE_CUSTOM; it is still turned, so the high
        // byte of the first sample (lower half) is above that of the last (upper half).
        File withAlpha = heightmap(true);
        click("jButtonOpen", dialog -> choose(dialog, withAlpha));
        click("jButtonProcess", dialog -> press(dialog, "Yes"));
        byte [] turned = Files.readAllBytes(new File(level, "HeightmapPrimary.raw").toPath());
        assertTrue((turned[1] & 0xFF) > (turned[turned.length - 1] & 0xFF));
    }

    // A 96 by 96 16-bit grey image, opaque or with an alpha band: a slope, with the centre tile
    // 1000 above and 60000 below.
    private File heightmap(boolean alpha) throws Exception
    {
        // Grey, non-premultiplied, 16 bits per band, with a second band only when alpha is asked
        // for.
        ColorModel model = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), alpha, false,
                                                   alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
        BufferedImage image = new BufferedImage(model, model.createCompatibleWritableRaster(96, 96), false, null);
        for (int y=0; y<96; y++)
        {
            for (int x=0; x<96; x++)
            {
                boolean centre = x >= 32 && x < 64 && y >= 32 && y < 64;
                // Outside the centre the slope tops out at 95 * 300 + 95 * 7 = 29165, well inside
                // 16 bits.
                image.getRaster().setSample(x, y, 0, centre ? (y < 48 ? 1000 : 60000) : x * 300 + y * 7);
                // 65535 makes every pixel fully opaque.
                if (alpha) image.getRaster().setSample(x, y, 1, 65535);
            }
        }
        // Distinct names let both images share one temporary folder.
        File file = tmp.newFile(alpha ? "alpha.png" : "heightmap.png");
        ImageIO.write(image, "png", file);
        return file;
    }

    private static void makeLevel(File game, String mod, String level, String heightdata) throws Exception
    {
        File dir = new File(game, "mods/" + mod + "/Levels/" + level);
        // mkdirs makes the whole mods/<mod>/Levels/<level> chain; levels without heightdata stay
        // empty.
        dir.mkdirs();
        if (heightdata != null) Files.write(new File(dir, "Heightdata.con").toPath(), heightdata.getBytes());
    }

    private void select(String tree, int row) throws Exception
    {
        // Rows count visible nodes, with the root as row 0.
        onEdt(() -> ((JTree) field(tree)).setSelectionRow(row));
    }

    private List<String> names(String tree) throws Exception
    {
        List<String> names = new ArrayList<String>();
        onEdt(() -> {
            // Only the root's direct children are read, by File.getName, in model order.
            javax.swing.tree.TreeModel model = ((JTree) field(tree)).getModel();
            for (int i=0; i<model.getChildCount(model.getRoot()); i++)
                names.add(((File) model.getChild(model.getRoot(), i)).getName());
        });
        return names;
    }

    private String log() throws Exception
    {
        return ((javax.swing.JTextArea) field("jTextAreaLog")).getText();
    }

    private Object field(String name)
    {
        try
        {
            // Reads a private field of the window under test.
            java.lang.reflect.Field field = BF2HMT.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(app);
        }
        catch (ReflectiveOperationException e)
        {
            // Wrapped unchecked so field() can be called inside plain Runnables, as in click().
            throw new RuntimeException(e);
        }
    }

    // Clicks the button, answers the modal dialog it opens, and returns once the click is handled.
    private void click(String button, Consumer<JDialog> reply) throws Exception
    {
        // invokeLater, not invokeAndWait: the modal dialog holds the click's handler open, so
        // waiting on it would block the test thread until the dialog closed.
        SwingUtilities.invokeLater(() -> ((AbstractButton) field(button)).doClick());
        JDialog dialog = null;
        // Polls every 100 ms for a showing dialog, failing after about 10 seconds; the last
        // showing JDialog found is used.
        for (int i=0; dialog == null; i++)
        {
            assertTrue("no dialog", i < 100);
            Thread.sleep(100);
            for (Window window : Window.getWindows())
                if (window instanceof JDialog && window.isShowing()) dialog = (JDialog) window;
        }
        JDialog shown = dialog;
        // The reply runs on the event thread inside the dialog's own event loop.
        onEdt(() -> reply.accept(shown));
        // This empty step is dispatched only after the closed dialog lets the click's handler
        // finish, so click() returns once that handler is done.
        onEdt(() -> {});
    }

    private static void choose(Container dialog, File file)
    {
        JFileChooser chooser = (JFileChooser) find(dialog, JFileChooser.class, null);
        chooser.setSelectedFile(file);
        // Approving closes the chooser as if the user confirmed the selected file.
        chooser.approveSelection();
    }

    private static void press(Container dialog, String text)
    {
        ((AbstractButton) find(dialog, AbstractButton.class, text)).doClick();
    }

    private static Component find(Container container, Class<?> type, String text)
    {
        for (Component child : container.getComponents())
        {
            // Depth-first, parent before children; with text given, the match is cast to
            // AbstractButton, so text must only be used with button types. Returns null when
            // nothing matches.
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) return child;
            Component found = child instanceof Container ? find((Container) child, type, text) : null;
            if (found != null) return found;
        }
        return null;
    }

    private interface Step
    {
        /**
         * Unlike Runnable, a step may throw checked exceptions.
         */
        void run() throws Exception;
    }

    private static void onEdt(Step step) throws Exception
    {
        // A one-element array lets the lambda hand its exception back to the calling thread.
        Exception [] failed = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try
            {
                step.run();
            }
            catch (Exception e)
            {
                failed[0] = e;
            }
        });
        // Rethrown on the test thread so the test fails with the step's own exception.
        if (failed[0] != null) throw failed[0];
    }
}
