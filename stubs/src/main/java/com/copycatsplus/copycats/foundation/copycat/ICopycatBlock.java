// Stand-in for the mod com.copycatsplus.copycats: com.copycatsplus.copycats.foundation.copycat.ICopycatBlock, a plain placeholder written from this program's callers.
package com.copycatsplus.copycats.foundation.copycat;

public class ICopycatBlock {
}
