package ru.galtatra.common;

public final class R {
    private R() { }
}
