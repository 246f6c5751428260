-- The luaml prelude that every synaxis Lua script gets, in its plainest form: an empty module.
-- SynaxisLuaSupport and LuacuitLuaSupport install whatever this returns as the global luaml and skip
-- the members it lacks (Vector3d, Quaterniond, Matrix3d and their expect* checks).
return {}
