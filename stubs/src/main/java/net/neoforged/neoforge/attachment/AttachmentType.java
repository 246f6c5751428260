// Stand-in for NeoForge/FML: net.neoforged.neoforge.attachment.AttachmentType, a plain placeholder written from this program's callers.
package net.neoforged.neoforge.attachment;

public class AttachmentType {
}
