/*
 * Exposes the singleton-scoped AuthManager to code that cannot receive it through Hilt constructor
 * or field injection.
 */
package com.brimelor.pipi520x.pages

import com.brimelor.pipi520x.auth.AuthManager
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Hilt EntryPoint：获取 AuthManager
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface FilesPageAuthEntryPoint {
    /**
     * Hilt generates the implementation, returning the AuthManager binding from the singleton
     * component.
     */
    fun authManager(): AuthManager
}
