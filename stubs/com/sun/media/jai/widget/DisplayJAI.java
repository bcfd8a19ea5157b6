// Stand-in for Java Advanced Imaging's DisplayJAI panel: shows one image at its own size at the
// top left. It has no layout manager, so the components added to it keep the bounds they are given.
package com.sun.media.jai.widget;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;

import javax.swing.JPanel;

public class DisplayJAI extends JPanel
{
    private RenderedImage image;

    public DisplayJAI()
    {
        super(null);
    }

    public void set(RenderedImage image)
    {
        this.image = image;
        setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
        revalidate();
        repaint();
    }

    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        if (image != null)
            ((Graphics2D) g).drawRenderedImage(image, new AffineTransform());
    }
}
