// Stand-in for Java Advanced Imaging, which no registry serves: only the "fileload" operation,
// read with ImageIO (the JDK's readers and jai-imageio-core's).
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class JAI
{
    public static RenderedOp create(String opName, Object param) throws IOException
    {
        if (!opName.equals("fileload"))
            throw new IllegalArgumentException("Not in this stand-in: " + opName);

        // Reads at once; JAI defers reading.
        BufferedImage image = ImageIO.read(new File(param.toString()));

        if (image == null)
            throw new IllegalArgumentException("No reader knows " + param);

        return new RenderedOp(image);
    }
}
