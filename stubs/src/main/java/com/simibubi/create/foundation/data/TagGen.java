// Stand-in for Create: com.simibubi.create.foundation.data.TagGen, a plain placeholder written from this program's callers.
package com.simibubi.create.foundation.data;

public class TagGen {
}
