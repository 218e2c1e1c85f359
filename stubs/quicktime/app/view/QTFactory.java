package quicktime.app.view;

public class QTFactory {
}
