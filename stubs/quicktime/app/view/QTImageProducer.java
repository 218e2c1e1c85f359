package quicktime.app.view;

public class QTImageProducer {
}
