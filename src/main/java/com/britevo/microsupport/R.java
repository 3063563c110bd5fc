package com.britevo.microsupport;

public final class R
{
    public static final class mipmap
    {
        public static final int ic_launcher = 2130903040;
        public static final int ic_launcher_round = 2130903041;
    }

    public static final class drawable
    {
        public static final int ic_launcher_background = 2130837639;
        public static final int ic_launcher_foreground = 2130837640;
    }
}
