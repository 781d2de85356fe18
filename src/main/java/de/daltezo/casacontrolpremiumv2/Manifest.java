/*
 * Holds the package-specific permission name used for GCM message delivery to this app.
 */
package de.daltezo.casacontrolpremiumv2;

/**
 * Permission declarations.
 */
@SuppressWarnings("unused")
public final class Manifest {

  public static final class permission {
    public static final String C2D_MESSAGE = "de.daltezo.casacontrolpremiumv2.permission.C2D_MESSAGE";
  }
}
