/*
 * Builds one shared OkHttp certificate pinner holding SHA-256 public-key pins for the API host,
 * which both HTTP clients in this package install.
 */
package com.norlelor.mycurrency.model.remote;

import okhttp3.CertificatePinner;

/**
 Certificate pins for the API host.
 */
class CertificatePins
{
  static final CertificatePinner pinner;

  static
  {
    CertificatePinner.Builder builder = new CertificatePinner.Builder();

    builder.add("rates-service.example",
              "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI=");

    builder.add("rates-service.example",
              "sha256/f0KW/FtqTjs108NpYj42SrGvOB2PpxIVM8nWxjPqJGE=");

    builder.add("rates-service.example",
              "sha256/47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU=");

    builder.add("rates-service.example",
              "sha256/47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU=");

    // Built once when the class loads; the resulting pinner is immutable.
    pinner = builder.build();
  } // static

} // class
