/*
 * Stand-in for QuickTime for Java's quicktime.app.view.QTComponent: a component
 * that shows a movie.
 */
package quicktime.app.view;

public interface QTComponent {
	java.awt.Component asComponent();
}
