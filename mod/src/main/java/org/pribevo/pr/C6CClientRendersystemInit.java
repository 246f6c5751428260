/*
 * Works out once whether fast uploads are allowed, based on the OpenGL vendor string.
 */
package org.pribevo.pr;

import org.lwjgl.opengl.GL11C;

public class C6CClientRendersystemInit {
    public static boolean doFastUpload = false;

    public static void onClientInit() {
        String gpu = GL11C.glGetString(GL11C.GL_VENDOR);
        boolean isMac = false;
        // A null vendor leaves isMac false, so fast upload is turned on; a vendor such as "Apple"
        // turns it off.
        if (gpu != null) isMac = gpu.toLowerCase().startsWith("apple");
        doFastUpload = !isMac;
    }
}
