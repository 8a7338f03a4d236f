package com.jallatec.cpplayerkit;

public final class R {
    private R() {}
}
