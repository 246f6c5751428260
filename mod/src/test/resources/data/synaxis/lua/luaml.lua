-- Test prelude: the mod's own luaml.lua is not in this tree. Luacuit installs whatever module this
-- returns and skips the members it lacks, so vectors reach scripts as plain {x, y, z} tables.
return {}
