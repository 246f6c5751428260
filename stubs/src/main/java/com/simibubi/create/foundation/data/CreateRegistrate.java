// Stand-in for Create's com.simibubi.create.foundation.data.CreateRegistrate: a plain replacement written from this program's callers.
package com.simibubi.create.foundation.data;

import com.tterrag.registrate.AbstractRegistrate;

/** Create's registrate: the plain registrate with Create's helpers on top. */
public class CreateRegistrate extends AbstractRegistrate<CreateRegistrate> {

    protected CreateRegistrate(String modid) {
        super(modid);
    }

    public static CreateRegistrate create(String modid) {
        return new CreateRegistrate(modid);
    }
}
