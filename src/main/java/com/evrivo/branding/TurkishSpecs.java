package com.evrivo.branding;

/**
 * Brand profile with the base defaults of BrandSpecs.
 */
class TurkishSpecs extends BrandSpecs {
}
