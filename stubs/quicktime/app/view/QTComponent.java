package quicktime.app.view;

public interface QTComponent {
}
