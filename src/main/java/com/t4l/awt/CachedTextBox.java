/*
 * TextBox that caches the TextLayout array made by TextBox.createLayouts and reuses it while a
 * TextKey built from the render context, width, line limit, height limit and selection still
 * matches. Setters that change layout (antialias, fractional metrics, justification, editing mode
 * and non-empty selections) clear the cache. Each call returns a fresh copy of the cached array
 * with justification applied to the copy, and lock guards all cache state.
 */
package com.t4l.awt;

import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.text.AttributedString;

/**
* Meant to be used for static text handling.
*/

public abstract class CachedTextBox extends TextBox{
    /**
     * Guards isCaching, cachedLayouts and lastKey.
     */
    protected Object lock = new Object();

    public void setAntialias(boolean antialias){
        super.setAntialias(antialias);
        clearCache();
    }
    
    public void setFractionalMetrics(boolean fractionalMetrics){
        super.setFractionalMetrics(fractionalMetrics);
        clearCache();
    }

    private boolean isCaching = true;
    public void setCachingEnabled(boolean enabled){
        synchronized(lock){
            isCaching = enabled;
        }
    }

    public boolean isCachingEnabled(){
        synchronized(lock){
            return isCaching;
        }
    }
    
    /**
     * Does nothing while the inherited locked flag is set. The cache is cleared only for a new
     * value above the .0001 threshold, below which no justification is applied.
     */
    public void setJustification(float justify){
        if(locked) return;
        if(justify != justification && justify > .0001D){
            clearCache();
        }
        super.setJustification(justify);
    }
    
    
    
    private TextKey lastKey=null;
    private TextLayout cachedLayouts[]=null;
    
    protected void clearCache(){
        synchronized(lock){
            cachedLayouts = null;
        }
    }

    long lifespan = 10000;

    /**
     * The selection is left out of the key, as -1, unless editing is on and includeSelection is
     * not 1. With includeSelection 0, a cached key matches regardless of selection.
     */
    public TextLayout[] getLayouts(FontRenderContext frc, AttributedString attrString, float width, int maxLineCount, float maxHeight, int includeSelection){

        int s1 = selection1;
        int s2 = selection2;
        
        if(!editingMode || includeSelection == 1){
            s1 = -1;
            s2 = -1;
        }
        synchronized(lock){
            if(isCaching){
                // The key's text is always empty, so attrString content takes no part in matching;
                // changes to it only reach the layouts after clearCache.
                String text="";
                
                frc = filterFRC(frc);
                
                TextKey key = new TextKey(frc, width, maxLineCount, maxHeight, s1, s2, text);

                // On a hit, the stored layouts are copied so that justifying or changing the
                // returned array leaves the cache unchanged.
                if(cachedLayouts!=null && lastKey !=null && lastKey.equals(key, includeSelection == 0)) {
                    TextLayout t[] =copyLayouts(cachedLayouts);
                    if(justification > .0001D)
                        t = justify(t, justification, width);
                    return t;
                }else{
                    // On a miss, the new layouts and key are stored before copying, so the next
                    // matching call is a hit.
                    TextLayout t[] = TextBox.createLayouts(frc, attrString, width, maxLineCount, maxHeight, s1, s2);
                    cachedLayouts=t;
                    lastKey=key;
                    t = copyLayouts(t);
                    if(justification > .0001D)
                        t = justify(t, justification, width);
                    return t;
                }
            }else{
                // With caching off, layouts are built on every call and nothing is stored.
                TextLayout t[] = TextBox.createLayouts(frc, attrString, width, maxLineCount, maxHeight, s1, s2);
                if(justification > .0001D)
                    t = justify(t, justification, width);
                return t;
            }
        }
    }

    /**
     * Only the array is new; the TextLayout objects in it are shared with the cache.
     */
    private TextLayout[] copyLayouts(TextLayout t[]){
        TextLayout t2[] = new TextLayout[t.length];
        System.arraycopy(t, 0, t2, 0, t.length);
        return t2;
    }

    /**
     * Returns false without clearing when the mode is unchanged.
     */
    public boolean setEditing(boolean editing){
        if(editingMode == editing)
            return false;
        clearCache();
        return super.setEditing(editing);
    }
    /**
     * Only clears the cache if the old or the new selection is not empty.
     */
    public boolean setSelection(int selection1, int selection2){
        // A selection counts as empty when selection2 is -1 or both ends are equal; moving from
        // (3, 3) to (-1, -1) keeps the cache, while any change from or to (3, 5) clears it.
        boolean needsToCache=true;
        if((this.selection2 == -1 ||  this.selection1 == this.selection2) &&
           (selection2 == -1 || selection1 == selection2))
            needsToCache = false;

        if(needsToCache) clearCache();
        return super.setSelection(selection1, selection2);
    }
    
    /**
     * Cache key for one getLayouts result; equals(Object) compares selections too.
     */
    class TextKey {
        final FontRenderContext f;
        final float w;
        final int l;
        final float h;
        final int selStart;
        final int selEnd;
        final String t;
        
        public TextKey(FontRenderContext frc, float width, int maxLineCount, float maxHeight,
                       int selection1, int selection2,String text){
            f=frc;
            w=width;
            l=maxLineCount;
            h=maxHeight;
            selStart=selection1;
            t = text;
            selEnd = selection2;
        }
    
        /**
         * Equal keys share width and height, so they share this hash.
         */
        public int hashCode(){
            return (int)(w*h);
        }

        public boolean equals(Object obj){
            if(!(obj instanceof TextKey))
                return false;
            if(obj==this)
                return true;
            TextKey key = (TextKey) obj;
            return equals(key, false);
        }
        
        /**
         * Selection is skipped when asked, or when neither key has one (selEnd -1). The render
         * contexts are compared including their transforms.
         */
        public boolean equals(TextKey key, boolean ignoreSelection){
            boolean selectionUnimportant = ignoreSelection;
            if(selEnd == -1 && key.selEnd == -1)
                selectionUnimportant = true;
            if(!selectionUnimportant && (selStart != key.selStart || selEnd != key.selEnd))
                return false;
            if(key.l!=l || key.h!=h || key.w!=w)
                return false;
            if(!CachedTextBox.equals(f,key.f, true))
                return false;
            if(!key.t.equals(t))
                return false;
            
            return true;
        }
    }
    
    /**
     * Identical references match at once. Otherwise antialiasing and fractional metrics must
     * agree, and when includeTransforms is set the transforms must be equal or both null.
     */
    public static boolean equals(FontRenderContext a, FontRenderContext b, boolean includeTransforms){
        if(a == b)
            return true;

        if(a.isAntiAliased() != b.isAntiAliased())
            return false;
        if(a.usesFractionalMetrics() != b.usesFractionalMetrics())
            return false;

        if(includeTransforms){
            AffineTransform aTransform = a.getTransform();
            AffineTransform bTransform = b.getTransform();
            
            if(aTransform != null && bTransform != null){
                if(!aTransform.equals(bTransform))
                    return false;
            }else{
                if(aTransform != null || bTransform != null)
                    return false;
            }
        }

        
        return true;
    }
}
