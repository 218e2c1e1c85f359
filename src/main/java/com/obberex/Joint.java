package com.obberex;

import java.io.Serializable;

/**Holds the data that defines one joint: the relative offsets of two entry points.
 */
public class Joint implements Serializable{
  private static final long serialVersionUID = -957195239775490734L;
  /**a writeup of the item: [dx1][dy1][dx2][dy2]*/
  public String toString(){
    String s = "["+dx1+"]["+dy1+"]["+dx2+"]["+dy2+"]";
    return s;
  }
  /**the relative offsets of the two entry points.
   */
  public float dx1 = 0, dy1 = 0, dx2 = 0, dy2 = 0;
  
  public Joint(Joint j){
    this.dx1 = j.dx1;
    this.dx2 = j.dx2;
    this.dy1 = j.dy1;
    this.dy2 = j.dy2;
  }
  public Joint(){}
  /**Constructs a joint.
   *@param dx1 the horizontal offset of the first entry point.
   *@param dy1 the vertical offset of the first entry point.
   *@param dx2 the horizontal offset of the second entry point.
   *@param dy2 the vertical offset of the second entry point.
   */
  public Joint(float dx1, float dy1, float dx2, float dy2){
    this.dx1 = dx1;
    this.dx2 = dx2;
    this.dy1 = dy1;
    this.dy2 = dy2;
  }
  /**
   * Exact float comparison. hashCode is not overridden, so equal joints may still hash
   * differently.
   */
  public boolean equals(Object o){
    if(o instanceof Joint){
      Joint j = (Joint)o;
      if(j.dx1!=this.dx1) return false;
      if(j.dy1!=this.dy1) return false;
      if(j.dx2!=this.dx2) return false;
      if(j.dy2!=this.dy2) return false;
      return true;
    }
    return false;
  }
  /**For this particular joint, set this node to be a calculated blend between two other nodes.*/
  public void blendJoints(Joint j1, Joint j2, float progress){
    this.dx1 = j1.dx1*(1-progress)+j2.dx1*progress;  
    this.dy1 = j1.dy1*(1-progress)+j2.dy1*progress;  
    this.dx2 = j1.dx2*(1-progress)+j2.dx2*progress;  
    this.dy2 = j1.dy2*(1-progress)+j2.dy2*progress;  
  }
}
