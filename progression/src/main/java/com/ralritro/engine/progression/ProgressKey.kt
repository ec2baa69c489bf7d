/*
 * Memberless marker interface; Single leaf tasks hold one as their key.
 */
package com.ralritro.engine.progression

interface ProgressKey
