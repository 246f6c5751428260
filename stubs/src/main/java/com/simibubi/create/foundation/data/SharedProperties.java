// Stand-in for Create: com.simibubi.create.foundation.data.SharedProperties, a plain placeholder written from this program's callers.
package com.simibubi.create.foundation.data;

public class SharedProperties {
}
