package com.ixmedex.update;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Plugin list type.
 *
 */
final class PluginListType extends TypeToken<List<String>> {

}
