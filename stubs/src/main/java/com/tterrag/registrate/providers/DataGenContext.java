// Stand-in for Registrate: com.tterrag.registrate.providers.DataGenContext, a plain placeholder written from this program's callers.
package com.tterrag.registrate.providers;

public class DataGenContext {
}
