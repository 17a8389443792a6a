// Stand-in for the com.leo.simplearcloader library, which no package registry serves: only the
// style constant that the app names.
package com.leo.simplearcloader;

public class SimpleArcLoader {
    public enum STYLE { SIMPLE_ARC }
}
