// Stand-in for Java Advanced Imaging's RenderedOp: holds the image that JAI.create read.
package javax.media.jai;

import java.awt.image.BufferedImage;

public class RenderedOp
{
    private BufferedImage image;

    RenderedOp(BufferedImage image)
    {
        this.image = image;
    }

    public BufferedImage getAsBufferedImage()
    {
        return image;
    }
}
