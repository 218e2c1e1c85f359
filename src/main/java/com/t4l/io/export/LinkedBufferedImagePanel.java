/*
 * Extends BufferedImagePanel so panels joined through addLinked share view changes: setting the
 * center, magnification or zoom on one panel applies it to itself and then, through an overload
 * that takes the sender, to each linked panel's superclass behaviour only. Painting works the same
 * way, with each linked panel drawing its contents into the same graphics and transforms after
 * this one. Because those overloads never forward again, changes reach direct links only.
 */
package com.t4l.io.export;

import com.t4l.swing.BufferedImagePanel;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

public class LinkedBufferedImagePanel extends BufferedImagePanel
{
    public LinkedBufferedImagePanel()
    {
       super();
    }

    public LinkedBufferedImagePanel(BufferedImage image)
    {
        super(image);
    }

    protected void paintContents(Graphics2D g, AffineTransform scrt,
        AffineTransform worldTransform, Rectangle2D bounds)
        throws NoninvertibleTransformException
    {
       super.paintContents(g, scrt, worldTransform, bounds);
       // The five-argument overload paints only the receiver's own contents, so painting goes one
       // level out and cannot loop between mutually linked panels.
       for(int i=0; i<linked.size(); i++)
       {
          LinkedBufferedImagePanel p = (LinkedBufferedImagePanel)linked.get(i);
          if(p != this) p.paintContents(g, scrt, worldTransform, bounds, this);
       }
    }

    protected void paintContents(Graphics2D g, AffineTransform scrt,
        AffineTransform worldTransform, Rectangle2D bounds,
        LinkedBufferedImagePanel passedFrom)
        throws NoninvertibleTransformException
    {
        if(passedFrom != this)
                super.paintContents(g, scrt, worldTransform, bounds);
    }


    /**
     * These overrides only delegate to BufferedImagePanel and add no linking.
     */
    public int getContentsWidth()
    {
        return super.getContentsWidth();
    }

    public int getContentsHeight()
    {
        return super.getContentsHeight();
    }

    public BufferedImage getImage()
    {
        return super.getImage();
    }

    public void setImage(BufferedImage image)
    {
        super.setImage(image);
    }

    /**
     * Panels that receive this panel's changes; addLinked keeps out duplicates and this panel
     * itself.
     */
    Vector linked = new Vector();

    /**
     * @param p the panel to link to this one
     * @param linkOthers whether p should also link back to this panel
     */
    public void addLinked(LinkedBufferedImagePanel p, boolean linkOthers)
    {
       // With linkOthers, a.addLinked(b, true) adds b to a, then b adds a, then b's call back into
       // a stops because a already holds b.
       if(!linked.contains(p) && this != p)
       {
          linked.add(p);
          if(linkOthers) p.addLinked(this, linkOthers);
       }
    }

    public void setCenterX(double x)
    {
       super.setCenterX(x);
       for(int i=0; i<linked.size(); i++)
       {
          LinkedBufferedImagePanel p = (LinkedBufferedImagePanel)linked.get(i);
          // The sender argument routes to the overload that calls only the superclass setter, so b
          // does not echo the change back to a or on to its own links.
          if(p != this) p.setCenterX(x, this);
       }
    }
    public void setCenterX(double x, LinkedBufferedImagePanel p)
    {
       if(p != this) super.setCenterX(x);
    }

    public void setCenterY(double y)
    {
       super.setCenterY(y);
       for(int i=0; i<linked.size(); i++)
       {
          LinkedBufferedImagePanel p = (LinkedBufferedImagePanel)linked.get(i);
          if(p != this) p.setCenterY(y, this);
       }
    }

    public void setCenterY(double y, LinkedBufferedImagePanel p)
    {
       if(p != this) super.setCenterY(y);
    }


    public void setMagnification(double magnification)
    {
       super.setMagnification(magnification);
       for(int i=0; i<linked.size(); i++)
       {
          LinkedBufferedImagePanel p = (LinkedBufferedImagePanel)linked.get(i);
          if(p != this) p.setMagnification(magnification, this);
       }
    }

    public void setMagnification(double magnification, LinkedBufferedImagePanel p)
    {
       if(p != this) super.setMagnification(magnification);
    }

    public void setMagnification(String magnification)
    {
       // The same string goes to each linked panel rather than a converted number.
       super.setMagnification(magnification);
       for(int i=0; i<linked.size(); i++)
       {
          LinkedBufferedImagePanel p = (LinkedBufferedImagePanel)linked.get(i);
          if(p != this) p.setMagnification(magnification, this);
       }
    }

    public void setMagnification(String magnification, LinkedBufferedImagePanel p)
    {
       if(p != this) super.setMagnification(magnification);
    }

    public void zoomIn(Point2D zoomCenter)
    {
       // Every linked panel zooms about the same zoomCenter object this panel used.
       super.zoomIn(zoomCenter);
       for(int i=0; i<linked.size(); i++)
       {
          LinkedBufferedImagePanel p = (LinkedBufferedImagePanel)linked.get(i);
          if(p != this) p.zoomIn(zoomCenter, this);
       }
    }

    public void zoomIn(Point2D zoomCenter, LinkedBufferedImagePanel p)
    {
       if(p != this) super.zoomIn(zoomCenter);
    }

    public void zoomOut(Point2D zoomCenter)
    {
       super.zoomOut(zoomCenter);
       for(int i=0; i<linked.size(); i++)
       {
          LinkedBufferedImagePanel p = (LinkedBufferedImagePanel)linked.get(i);
          if(p != this) p.zoomOut(zoomCenter, this);
       }
    }

    public void zoomOut(Point2D zoomCenter, LinkedBufferedImagePanel p)
    {
       if(p != this) super.zoomOut(zoomCenter);
    }
}
