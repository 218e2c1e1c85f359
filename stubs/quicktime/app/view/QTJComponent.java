/*
 * Stand-in for QuickTime for Java's quicktime.app.view.QTJComponent: a Swing
 * component that shows a movie.
 */
package quicktime.app.view;

public interface QTJComponent extends QTComponent {
	javax.swing.JComponent asJComponent();
}
