package com.ralritro.engine.entity

/**
 * An entity that reacts to the entities colliding with it.
 */
interface Collidable
