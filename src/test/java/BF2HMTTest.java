import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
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
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final File game = new File(System.getenv("InstallDir"));
    private BF2HMT app;

    @Before
    public void start() throws Exception
    {
        makeLevel(game, "bf2", "alpha", "heightmap.setSize 65 65\nheightmap.setBitDepth 16\nheightmap.setSize 17 17\n");
        makeLevel(game, "bf2", "beta", null);
        makeLevel(game, "xpack", "gamma", null);
        onEdt(() -> app = new BF2HMT());
    }

    @Test
    public void startFindsTheGameAndListsTheFirstModsLevels() throws Exception
    {
        assertEquals(game.getAbsolutePath(), app.gamePath.getAbsolutePath());
        assertEquals(Arrays.asList("bf2", "xpack"), names("jTree2"));
        assertEquals(Arrays.asList("alpha", "beta"), names("jTree1"));
    }

    private static void makeLevel(File game, String mod, String level, String heightdata) throws Exception
    {
        File dir = new File(game, "mods/" + mod + "/Levels/" + level);
        dir.mkdirs();
        if (heightdata != null) Files.write(new File(dir, "Heightdata.con").toPath(), heightdata.getBytes());
    }

    private List<String> names(String tree) throws Exception
    {
        List<String> names = new ArrayList<String>();
        onEdt(() -> {
            javax.swing.tree.TreeModel model = ((JTree) field(tree)).getModel();
            for (int i=0; i<model.getChildCount(model.getRoot()); i++)
                names.add(((File) model.getChild(model.getRoot(), i)).getName());
        });
        return names;
    }

    private Object field(String name)
    {
        try
        {
            java.lang.reflect.Field field = BF2HMT.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(app);
        }
        catch (ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    private interface Step
    {
        void run() throws Exception;
    }

    private static void onEdt(Step step) throws Exception
    {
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
        if (failed[0] != null) throw failed[0];
    }
}
