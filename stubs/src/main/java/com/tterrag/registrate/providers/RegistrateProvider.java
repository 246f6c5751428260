// Stand-in for Registrate's com.tterrag.registrate.providers.RegistrateProvider: a plain replacement written from this program's callers.
package com.tterrag.registrate.providers;

/** A data provider the registrate fills during data generation. */
public interface RegistrateProvider {

    /** Name used in logs. */
    String getName();
}
