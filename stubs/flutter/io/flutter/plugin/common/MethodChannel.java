// Stand-in for the Flutter embedding's MethodChannel, routed in-process through BinaryMessenger.
package io.flutter.plugin.common;

public class MethodChannel {
    public interface Result {
        void success(Object result);
        void error(String errorCode, String errorMessage, Object errorDetails);
        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) messenger.methodHandlers.remove(name); else messenger.methodHandlers.put(name, handler);
    }

    /** Platform to Dart; dropped when nothing listens on Dart's side, as with no Dart handler. */
    public void invokeMethod(String method, Object arguments) {
        MethodCallHandler dart = messenger.dartHandlers.get(name);
        if (dart == null) return;
        // Runs the Dart handler synchronously on the calling thread, while Flutter posts the
        // encoded call to Dart asynchronously.
        dart.onMethodCall(new MethodCall(method, arguments), new Result() {
            @Override public void success(Object result) { }
            @Override public void error(String errorCode, String errorMessage, Object errorDetails) { }
            @Override public void notImplemented() { }
        });
    }
}
