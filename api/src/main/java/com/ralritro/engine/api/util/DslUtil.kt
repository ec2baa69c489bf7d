package com.ralritro.engine.api.util

import kotlin.experimental.ExperimentalTypeInference

@OptIn(ExperimentalTypeInference::class)
inline fun <reified T> buildArray(@BuilderInference builderAction: MutableList<T>.() -> Unit): Array<T> =
    mutableListOf<T>().apply(builderAction).toTypedArray()

// Steps through the list by the given amount, wrapping around at both ends
inline fun <reified T> List<T>.cycle(currentValue: T, amount: Int = 1) : T =
    this[(indexOf(currentValue) + amount).mod(size)]
