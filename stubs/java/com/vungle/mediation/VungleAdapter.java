/*
 * Stand-in for the Vungle mediation adapter: the project names only its class, to key network
 * extras.
 */
package com.vungle.mediation;

public class VungleAdapter {
}
