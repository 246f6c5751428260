// Stand-in for Create's com.simibubi.create.content.contraptions.bearing.BearingBlock: a plain replacement written from this program's callers.
package com.simibubi.create.content.contraptions.bearing;

import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;

/** A directional block that turns a contraption in front of its FACING. */
public class BearingBlock extends DirectionalKineticBlock {

    public BearingBlock(Properties properties) {
        super(properties);
    }
}
