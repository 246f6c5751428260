// Stand-in for Sable: dev.ryanhcode.sable.platform.SableEventPlatform, a plain placeholder written from this program's callers.
package dev.ryanhcode.sable.platform;

public class SableEventPlatform {
}
