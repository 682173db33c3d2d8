// Stand-in for Google Play services, which no registry here serves (see README): the API token
// that GoogleApiClient.Builder.addApi takes.
package com.google.android.gms.common.api;

/**
 * Holds nothing and takes no type parameter, unlike Play services' Api, which carries options and
 * a client builder.
 */
public final class Api {
}
