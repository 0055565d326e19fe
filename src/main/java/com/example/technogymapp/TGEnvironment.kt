/*
 * The three environments that TGBaseUrl uses as keys for its base URLs.
 */
package com.example.technogymapp

enum class TGEnvironment {
    Prod,
    Test,
    Dev
}
