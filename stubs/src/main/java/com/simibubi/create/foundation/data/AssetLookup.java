// Stand-in for Create: com.simibubi.create.foundation.data.AssetLookup, a plain placeholder written from this program's callers.
package com.simibubi.create.foundation.data;

public class AssetLookup {
}
