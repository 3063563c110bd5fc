package com.britevo.bubblegumhero.resources;

public final class R
{
    public static final class raw
    {
        public static final int gtm_th4rh4f = 2131165184;
    }
}
