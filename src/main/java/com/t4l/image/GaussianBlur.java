/*
 * Builds square Gaussian convolution kernels from normalized Pascal triangle rows and applies them
 * to BufferedImages one or more times. A radius-based or kernel-size-based constructor fixes the
 * kernel, the filtering op and the pass count. filter then runs that op repeatedly, either
 * swapping two images between passes or working through a temporary image borrowed from
 * ImageUtilities and returned afterwards. Static getInstance methods memoize instances per radius
 * or per size, blurImage builds a new instance for each call, and normalized rows are memoized and
 * handed out as copies.
 */
package com.t4l.image;

import com.sun.glf.goodies.CompositeOp;
import com.sun.glf.goodies.GaussianKernel;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.Arrays;
import java.util.Hashtable;

public class GaussianBlur {
   /**
    * Width of the square matrix built at construction: the argument itself for the int
    * constructor, the matrix's column count for the float one.
    */
   public final int kernelSize;
   public final int numOfPasses;
   public final boolean recycling;
   public final Kernel gaussianBlur1;
   /**
    * The op that filter applies on every pass; this, not gaussianBlur1, is what filter runs.
    */
   public final BufferedImageOp gaussianOp1;

   /**
    * Overload resolution matters here: an int argument reaches the kernel-size constructor and a
    * float reaches the radius one, and the two build different kernels. Both shorthand forms use
    * one pass with recycling on.
    */
   public GaussianBlur(float radius){
      this(radius, 1, true);
   }
   public GaussianBlur(int kernelSize){
      this(kernelSize, 1, true);
   }
   
   /** 
    * 
    * @param radius
    * @param numOfPasses
    * @param recycling - if true, the passes swap the source and destination
    * images instead of using a temporary image
    */
   public GaussianBlur(float radius, int numOfPasses, boolean recycling){
      // The pass count is checked before the radius, so a call that breaks both rules reports the
      // pass count.
      if(numOfPasses < 1)
         throw new IllegalArgumentException("The number of passes of a gaussian blur must be positive.  Illegal value: " + numOfPasses);
      this.recycling = recycling;
      this.numOfPasses = numOfPasses;
      
      if(radius < 0)
         throw new IllegalArgumentException("The radius of a gaussian blur must be nonnegative.  Illegal value: " + radius);
      //create a convolution kernel with that radius:
      float[][] matrix = generateGaussianBlurMatrix(radius);
      
      // Kernel takes width then height; the matrix is square, so both are the row length, and
      // flatten supplies the values row by row.
      this.gaussianBlur1 = new Kernel(matrix[0].length, matrix.length, flatten(matrix));
      
      // The op is built from a separate GaussianKernel whose size is the radius rounded half up,
      // so 2.4 gives 2 and 2.5 gives 3. The first two kernels from separateKernel become two
      // ConvolveOps wrapped in one CompositeOp.
      GaussianKernel gaussianKernel = new GaussianKernel((int)(radius + 0.5));
      Kernel[] k = gaussianKernel.separateKernel();
      ConvolveOp op1 = new ConvolveOp(k[0]);
      ConvolveOp op2 = new ConvolveOp(k[1]);
      this.gaussianOp1 = new CompositeOp(op1, op2);
      
      // Radius 1.5 yields a 5 by 5 matrix, so kernelSize is 5.
      this.kernelSize = matrix[0].length;
   }
   public GaussianBlur(int kernelSize, int numOfPasses, boolean recyclingTemp){
      if(numOfPasses < 1)
         throw new IllegalArgumentException("The number of passes of a gaussian blur must be positive.  Illegal value: " + numOfPasses);
      this.recycling = recyclingTemp;
      this.numOfPasses = numOfPasses;
      
      if(kernelSize < 1)
         throw new IllegalArgumentException("The kernel size of a gaussian blur must be positive.  Illegal value: " + kernelSize);
      // This matches the matrix built below: kernelSize - 1 is an int, so the int overload uses
      // Pascal row kernelSize - 1, which has kernelSize entries. For example, 3 gives 0.25, 0.5,
      // 0.25 and a 3 by 3 kernel.
      this.kernelSize = kernelSize;
      
      //create a convolution kernel with that size:
      float[][] matrix = generateGaussianBlurMatrix(kernelSize - 1);
      
      this.gaussianBlur1 = new Kernel(matrix[0].length, matrix.length, flatten(matrix));
      // EDGE_ZERO_FILL sets destination pixels within half a kernel of the border to zero.
      this.gaussianOp1 = new ConvolveOp (gaussianBlur1, ConvolveOp.EDGE_ZERO_FILL, null);
   }
   
   //---------------------------
   private static Hashtable radiusBasedTable;
   /**
    * Each getInstance overload has its own memo table, created on first use and never emptied, so
    * every distinct key keeps its instance alive.
    */
   private static Hashtable kernelBasedTable;
   
   public static GaussianBlur getInstance(float radius){
      if(radiusBasedTable == null)
         radiusBasedTable = new Hashtable();
      Float key = new Float(radius);
      // Float keys compare by value, so repeated calls with the same radius return the same shared
      // instance rather than a fresh one.
      GaussianBlur out = (GaussianBlur)radiusBasedTable.get(key);
      if(out == null){
         out = new GaussianBlur(radius);
         radiusBasedTable.put(key, out);
      }
      return out;
   }
   public static GaussianBlur getInstance(int kernelSize){
      if(kernelBasedTable == null)
         kernelBasedTable = new Hashtable();
      Integer key = new Integer(kernelSize);
      GaussianBlur out = (GaussianBlur)kernelBasedTable.get(key);
      if(out == null){
         out = new GaussianBlur(kernelSize);
         kernelBasedTable.put(key, out);
      }
      return out;
   }
   
   //---------------------------
   private static float[] flatten(float[][] matrix){
      // Concatenates the rows in order into one row-major array, the layout Kernel reads. The
      // first loop sizes the array from each row's actual length, so rows of different lengths are
      // still copied whole.
      int sum = 0;
      int ctr;
      float[] out;
      
      for(int i = 0; i < matrix.length; i++){
         sum += matrix[i].length;
      }
      out = new float[sum];
      ctr = 0;
      for(int i = 0; i < matrix.length; i++){
         System.arraycopy(matrix[i], 0, out, ctr, matrix[i].length);
         ctr += matrix[i].length;
      }
      return out;
   }
   
   /**
    * Blurs sourceImage numOfPasses times and returns the image that holds the final pass. With a
    * null dst, a TYPE_INT_ARGB image of the source's size is checked out of ImageUtilities and is
    * not checked back in here.
    */
   public BufferedImage filter(BufferedImage sourceImage, BufferedImage dst){
      long time = System.currentTimeMillis();
      if(dst == null)
         dst = ImageUtilities.checkoutImage(sourceImage.getWidth(), 
               sourceImage.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
      
      /* Each pass is a full convolution, so the cost grows linearly
       * with the number of passes.
       */
      if(recycling || numOfPasses == 1){
         // Each pass writes into dst and then the references swap, so after the loop sourceImage
         // names the last image written. With an even count that is the caller's own source image,
         // which gets overwritten: two passes go source to dst, then dst back to source.
         BufferedImage temp = null;
         for(int i = 0; i < numOfPasses; i++){
            sourceImage.getRaster().getDataElements(0,0,1,1, null);
            dst.getRaster().getDataElements(0,0,1,1, null);
            gaussianOp1.filter(sourceImage, dst);
            
            temp = sourceImage;
            sourceImage = dst;
            dst = temp;
         }
      }
      else {
         // The temporary image matches dst's size and type and is checked back in before this
         // branch returns.
         BufferedImage temp = ImageUtilities.checkoutImage(dst.getWidth(), 
               dst.getHeight(), dst.getType(), true);
         temp.getRaster().getDataElements(0,0,1,1, null);
         // The parity decides where the first pass lands so that the alternation ends in dst.
         // Three passes run source to dst, dst to temp, temp to dst; two passes run source to
         // temp, temp to dst.
         BufferedImage origin;
         //start in the image that makes the last pass end in dst
         if(numOfPasses % 2 == 0){
            gaussianOp1.filter(sourceImage, temp);
            origin = temp;
         }
         else {
            gaussianOp1.filter(sourceImage, dst);
            origin = dst;
         }
         // target is always whichever of dst and temp origin is not.
         BufferedImage target = (origin == dst) ? temp : dst;
         for(int i = 1; i < numOfPasses; i++){
            gaussianOp1.filter(origin, target);
            BufferedImage temp2 = origin; //swap
            origin = target;
            target = temp2;
         }
         ImageUtilities.checkinImage(temp);
         return dst;
      }
      time = System.currentTimeMillis() - time;
      // Only the swapping path reaches this line, and there sourceImage refers to the output of
      // the last pass.
      return sourceImage;
   }
   
   public static BufferedImage blurImage
   (BufferedImage sourceImage, float radius){
      // Builds a new instance on each call rather than using getInstance, and passes null so
      // filter allocates the destination.
      return blurImage(sourceImage, radius, 1, true);
   }
   /**  
    * 
    * @param sourceImage
    * @param radius
    * @param numOfPasses
    * @param recyclingTemp - if true, the passes swap the source and destination
    * images instead of using a temporary image
    * @return
    */
   public static BufferedImage blurImage
   (BufferedImage sourceImage, float radius, int numOfPasses, boolean recyclingTemp){
      GaussianBlur blur = new GaussianBlur(radius, numOfPasses, recyclingTemp);
      return blur.filter(sourceImage, null);
      
   }
   /**
    * 
    * @param sourceImage
    * @param kernelSize : the width of the convolution kernel.
    * @return
    */
   public static BufferedImage blurImage
   (BufferedImage sourceImage, int kernelSize){
      return blurImage(sourceImage, kernelSize, 1, true);
   }
   public static BufferedImage blurImage
   (BufferedImage sourceImage, int kernelSize, int numOfPasses, boolean recyclingTemp){
      GaussianBlur blur = new GaussianBlur(kernelSize, numOfPasses, recyclingTemp);
      return blur.filter(sourceImage, null);
      
   }
   /**
    * Returns row level of Pascal's triangle divided by its sum: level + 1 binomial weights that
    * total 1, so level 4 gives 1, 4, 6, 4, 1 over 16. A level of -1 fails in factorial, and lower
    * levels fail when the array is allocated.
    */
   public static float[] createNormalizedPascalTriangleRow(int level){
      float[] out = new float[level + 1];
      
      /* Up to level 20 the factorials fit in a long; beyond that the
       * row is built from the previous one.
       */
      if(level <= 20){
         long fLevel = factorial(level);
         // A Pascal row sums to 2^level, so dividing by it normalizes the row.
         double coefficient = 1./Math.pow(2, level);
         long temp;
         // Rows are symmetric, so only the first half including the middle is computed and then
         // mirrored; for 5 entries, i runs from 0 to 2.
         for(int i = 0; i < (out.length + 1)/2; i++){
            temp = factorial(level - i);
            // The division is done in long arithmetic before converting, so each binomial
            // coefficient is exact.
            long m = fLevel / (factorial(i) * temp);
            out[i] = (float)(coefficient * m);
            out[out.length - 1 - i] = out[i];
         }
      }
      else{
         double coefficient = 0.0;
         // Recursion descends one level per call down to 20, so level 30 nests ten calls. The
         // parent is normalized, so the new raw row sums to about 2, and the division below
         // rescales it to 1.
         float[] parent = createNormalizedPascalTriangleRow(level - 1);
         out[0] = parent[0];
         out[out.length - 1] = parent[parent.length - 1];
         coefficient += out[0];
         coefficient += out[out.length - 1];
         for(int i = 0; i < parent.length- 1; i++){
            out[i + 1] = parent[i] + parent[i + 1];
            coefficient += out[i + 1];
         }
         for(int i = 0; i < out.length; i++){
            out[i] = (float)((double)out[i] / coefficient);
         }
      }
      return out;
   }
   
   private static Hashtable blurArrayTable = null;
   /**
    * Memoizes rows by level in a lazily created table and always returns a fresh copy, so a caller
    * that edits the returned array cannot change the cached row.
    */
   public static float[] getNormalizedPascalTriangleRow(int level){
      if(blurArrayTable == null)
         blurArrayTable = new Hashtable();
      float[] row;
      Integer key = new Integer(level);
      Object cached = blurArrayTable.get(key);
      if(cached == null){
         row = createNormalizedPascalTriangleRow(level);
         blurArrayTable.put(key, row);
         float[] out = new float[row.length];
         System.arraycopy(row, 0, out, 0, row.length);
         return out;
      }
      else {
         row = (float[])cached;
         float[] out = new float[row.length];
         System.arraycopy(row, 0, out, 0, row.length);
         return out;
      }
   }
   /**
    * Formats each row as bracketed, comma-separated values, with newlines between rows and
    * tab-padded brackets around the whole. A null row prints as null and is not followed by a
    * newline.
    */
   public static String toString(float[][] matrix){
      StringBuffer out = new StringBuffer();
      out.append("[\t");
      for(int i = 0; i < matrix.length; i++){
         out.append("[");
         if(matrix[i] != null){
            for(int j = 0; j < matrix[i].length - 1; j++){
               out.append(" " + matrix[i][j] + ",");
            }
            if(matrix[i].length > 0){
               out.append(" " + matrix[i][matrix[i].length - 1]);
            }
            out.append("]");
            if(i < matrix.length - 1)
               out.append("\n");
         }
         else{
            out.append(" null ");
         }
      }
      out.append("\t]");
      return out.toString();
   }
   /**
    * A null array gives "null" and an empty one gives "[ ]"; 1 and 2 give "[ 1.0, 2.0 ]".
    */
   public static String toString(float[] matrix){
      StringBuffer out = new StringBuffer();
      if(matrix == null)
         return "null";
      out.append("[");
      for(int j = 0; j < matrix.length - 1; j++){
         out.append(" " + matrix[j] + ",");
      }
      if(matrix.length > 0){
         out.append(" " + matrix[matrix.length - 1]);
      }
      out.append(" ]");
      return out.toString();
   }
   
   /** This creates a blurring filter matrix.
    * This is the version that creates floating point gaussian blur values
    * by taking 2 different normalized pascal rows and blending their
    * matrices linearly according to the fractional part of the radius.
    */
   public static float[][] generateGaussianBlurMatrix(float radius){
      // Picks the even level at or just below the truncated radius + 1: radius 1.5 gives upper 2
      // and lower 2, radius 2.5 gives upper 3 and lower 2, and radius 0 gives lower 0.
      int upper = (int)(radius + 1);
      int lower = (upper % 2 == 1) ? upper - 1 : upper;
      // As radius + 1 goes from lower toward lower + 2, this weight for the larger matrix rises
      // from 0 toward 1; radius 1.5 gives (2.5 - 2) / 2 = 0.25.
      float multiple =(radius + 1 - lower)/2;
      // upperMatrix comes from row lower and is lower + 1 cells wide; lowerMatrix comes from row
      // lower + 2 and is two cells wider. For radius 1.5 these are 3 by 3 and 5 by 5.
      float[][] upperMatrix = generateGaussianBlurMatrix(lower);
      float[][] lowerMatrix = generateGaussianBlurMatrix(lower + 2);
      // A one-cell ring of zeros brings the smaller matrix to the larger one's size, so the two
      // can be mixed cell by cell.
      float[][] zeroMatrix =  expandMatrix(upperMatrix, 1, 1, 1, 1, 0.0f);
      // The larger matrix is overwritten in place and returned. Both inputs sum to 1 and the
      // weights add to 1, so the result sums to 1 up to rounding; for radius 1.5 each cell is 0.25
      // of the 5 by 5 value plus 0.75 of the padded 3 by 3 value.
      float[][] out = lowerMatrix;
      for(int i = 0; i < out.length; i++){
         for(int j = 0; j < out[0].length; j++){
            out[i][j] = out[i][j] * multiple + zeroMatrix[i][j] * (1.0f-multiple);
         }
      }
      return out;
   }
   /**
    * Returns a new matrix with up rows above, down rows below, and left and right columns added to
    * each row, all set to fill. Padding rows take the width of the first or last input row, so an
    * empty input with vertical padding throws.
    */
   public static float[][] expandMatrix(float[][] input, int left, int right, int up, int down, float fill){
      float[][] out = new float[input.length + up + down][];
      for(int i = 0; i < up; i++){
         out[i] = new float[input[0].length + left + right];
         Arrays.fill(out[i], fill);
      }
      for(int i = up; i < up + input.length; i++){
         out[i] = new float[input[i - up].length + left + right];
         Arrays.fill(out[i], 0, left, fill);
         System.arraycopy(input[i - up], 0, out[i], left, input[i - up].length);
         Arrays.fill(out[i], input[i - up].length + left, (input[i - up].length + left + right), fill);
         
      }
      for(int i = up + input.length; i < up + input.length + down; i++){
         out[i] = new float[input[input.length - 1].length + left + right];
         Arrays.fill(out[i], fill);
      }
      return out;
   }
   
   /**Create a blurring filter matrix from the pascal triangle row of the given level */
   public static float[][] generateGaussianBlurMatrix(int size){
      // Row level size has size + 1 entries, so the matrix is size + 1 square; size 2 gives 3 by
      // 3.
      return generateGaussianBlurMatrix(getNormalizedPascalTriangleRow(size));
   }
   /**Create a blurring filter matrix for an odd or even dimensioned matrix */
   public static float[][] generateGaussianBlurMatrix(float[] pascalTriangleRow){
      // Rows of odd or even length both work. Writing out[x][y] instead of out[y][x] gives the
      // same matrix because the product is symmetric in x and y, and an empty row gives a 0 by 0
      // matrix.
      float[][] out = new float[pascalTriangleRow.length][pascalTriangleRow.length];
      float total = 0;
      for(int y = 0; y < out.length; y++){
         for(int x = 0; x < out[y].length; x++){
            // Each cell is the product of its row and column weights.
            // The sum is then divided out so the kernel totals 1.
            float val = pascalTriangleRow[x] * pascalTriangleRow[y];
            out[x][y] = val;
            total += val;
         }
      }
      // Rows from getNormalizedPascalTriangleRow already give a total near 1, so here this step
      // mostly absorbs float rounding; rows that were not normalized beforehand are fully
      // rescaled.
      for(int y = 0; y < out.length; y++){
         for(int x = 0; x < out[y].length; x++){
            out[x][y] = out[x][y]/total;
         }
      }
      return out;
   }
   
   /**
    * Computes level! by multiplying down from level to 2, so 5 gives 5, 20, 60, 120, and both 0
    * and 1 return 1. Negative input throws IllegalArgumentException, and a product that turns
    * negative throws ArithmeticException.
    */
   public static long factorial(int level){
      if(level == 0)
         return 1;
      if(level < 0)
         throw new IllegalArgumentException("The value \"" +
               level + "\" must be nonnegative to take its factorial.");
      int k = level;
      long out = k;
      while(true){
         k--;
         if(k <= 1)
            return out;
         out = out * k;
         //a negative result means the long overflowed
         if(out < 0){
            throw new ArithmeticException(
                  "The factorial of " + level + " could not be computed; there is not enough precision " +
                  "available using Java longs.  The maximum x for factorial(x) is " +
                  (level - k + 1) + ".");
         }
      }
   }
}
