package com.drararel.astro.activity;

/**
 * 常量
 */
public interface Constants {
}
