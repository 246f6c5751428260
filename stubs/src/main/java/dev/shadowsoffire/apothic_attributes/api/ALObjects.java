// Stand-in for the mod dev.shadowsoffire.apothic_attributes: dev.shadowsoffire.apothic_attributes.api.ALObjects, a plain placeholder written from this program's callers.
package dev.shadowsoffire.apothic_attributes.api;

public class ALObjects {
}
