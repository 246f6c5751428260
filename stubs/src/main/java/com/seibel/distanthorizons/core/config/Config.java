// Stand-in for the mod com.seibel.distanthorizons: com.seibel.distanthorizons.core.config.Config, a plain placeholder written from this program's callers.
package com.seibel.distanthorizons.core.config;

public class Config {
}
