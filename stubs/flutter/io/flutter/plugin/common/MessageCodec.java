// Stand-in for the Flutter embedding's MessageCodec; in-process routing passes objects as they are.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
