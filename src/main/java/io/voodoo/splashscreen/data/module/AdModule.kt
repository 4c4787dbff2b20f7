/*
 * Gives callers a single AdRepository without exposing how it is constructed.
 */
package io.voodoo.splashscreen.data.module

import io.voodoo.splashscreen.domain.repository.AdRepository

interface AdModule {
    val adRepository: AdRepository
}
