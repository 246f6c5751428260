// Stand-in for Create: com.simibubi.create.content.kinetics.deployer.DeployerFakePlayer, a plain placeholder written from this program's callers.
package com.simibubi.create.content.kinetics.deployer;

public class DeployerFakePlayer {
}
