/*
 * Turns a bare script name into a .lua file under a root folder, by default lualinks in the game
 * directory. It then reads the file as UTF-8 and drops a leading byte order mark. The overloads
 * that take a root work without the game directory.
 */
package com.brabefen.synaxis.foundation.lua;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import net.neoforged.fml.loading.FMLPaths;

public final class SynaxisLuaScriptLoader {
  private SynaxisLuaScriptLoader() {
  }

  public static Path resolveLuaPath(String saveName) throws IOException {
    return resolveLuaPath(luaLinksRoot(), saveName);
  }

  public static Path resolveLuaPath(Path root, String saveName) throws IOException {
    Objects.requireNonNull(root, "root");
    String normalizedName = normalizeScriptName(saveName);
    // Example: " turret " under root R becomes R/turret.lua, made absolute and normalized before
    // the existence check.
    Path file = root.resolve(normalizedName + ".lua").toAbsolutePath().normalize();
    if (Files.exists(file)) {
      return file;
    }
    // FileNotFoundException is a subclass of IOException, so callers that catch IOException also
    // handle a missing script.
    throw new FileNotFoundException("Lua script not found: " + file);
  }

  public static String loadCode(String saveName) throws IOException {
    return loadCode(luaLinksRoot(), saveName);
  }

  public static String loadCode(Path root, String saveName) throws IOException {
    String content = Files.readString(resolveLuaPath(root, saveName), StandardCharsets.UTF_8);
    return stripBom(content);
  }

  public static String stripBom(String value) {
    if (value == null || value.isEmpty()) {
      return "";
    }
    // Only a single leading U+FEFF is removed, and null input gives an empty string.
    return value.charAt(0) == '\uFEFF' ? value.substring(1) : value;
  }

  public static Path luaLinksRoot() {
    Path gameDir = FMLPaths.GAMEDIR.get();
    if (gameDir == null) {
      throw new IllegalStateException("Game directory is not available.");
    }
    return gameDir.resolve("lualinks");
  }

  private static String normalizeScriptName(String value) {
    String normalized = value == null ? "" : value.trim();
    if (normalized.isEmpty()) {
      throw new IllegalArgumentException("Lua script name cannot be blank.");
    }
    // The checks are substring checks, so a name like "a..b" is rejected as well.
    if (normalized.contains("/") || normalized.contains("\\") || normalized.contains("..")) {
      throw new IllegalArgumentException("Lua script name must not contain path separators.");
    }
    return normalized;
  }
}
