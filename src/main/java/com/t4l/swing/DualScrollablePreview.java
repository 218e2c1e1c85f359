package com.t4l.swing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Two previews side by side (such as an original and its exported copy), each
 * with a panel of information under it. The two move and zoom together: when one
 * is scrolled or zoomed, the other follows. Property listeners of this panel hear
 * the changes of both previews.
 */
public class DualScrollablePreview extends JPanel {
	private static final long serialVersionUID = 1L;

	ScrollablePreview left, right;
	/**
	 * Nonzero while one preview is being made to follow the other. The follower's own change event
	 * then does not push the value back, which would loop.
	 */
	int adjusting = 0;

	public DualScrollablePreview(ScrollablePreview left, ScrollablePreview right, JComponent leftInfo, JComponent rightInfo) {
		super(new GridBagLayout());
		this.left = left;
		this.right = right;
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.insets = new Insets(3, 3, 3, 3);
		c.fill = GridBagConstraints.BOTH;
		add(left, c);
		c.gridx++;
		add(right, c);
		c.gridx = 0;
		c.gridy++;
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		if (leftInfo != null) add(leftInfo, c);
		c.gridx++;
		if (rightInfo != null) add(rightInfo, c);
		left.addPropertyChangeListener(new Follower(right));
		right.addPropertyChangeListener(new Follower(left));
	}

	public ScrollablePreview getLeftPreview() {
		return left;
	}

	public ScrollablePreview getRightPreview() {
		return right;
	}

	/** Makes one preview follow the center and magnification of the other. */
	class Follower implements PropertyChangeListener {
		ScrollablePreview follower;

		Follower(ScrollablePreview follower) {
			this.follower = follower;
		}

		public void propertyChange(PropertyChangeEvent e) {
			String name = e.getPropertyName();
			boolean zoom = ScrollablePreview.ZOOM_LEVEL_PROPERTY.equals(name);
			boolean center = ScrollablePreview.CENTER_PROPERTY.equals(name);
			if (!zoom && !center) return;
			// For example, zooming the left preview sets the right one's magnification. The right
			// preview's event then reaches the left Follower with adjusting at 1 and changes
			// nothing.
			if (adjusting == 0) {
				adjusting++;
				try {
					ScrollablePreview source = (ScrollablePreview) e.getSource();
					if (zoom) follower.setMagnification(source.getMagnification());
					else follower.setCenter(source.getCenter());
				} finally {
					adjusting--;
				}
			}
			// The event is passed on even while adjusting. Listeners of this panel hear the change
			// of the follower as well as the change of the source.
			firePropertyChange(name, e.getOldValue(), e.getNewValue());
		}
	}
}
