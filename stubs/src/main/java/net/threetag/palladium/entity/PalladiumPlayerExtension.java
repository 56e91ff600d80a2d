// Stand-in for Palladium (net.threetag.palladium.entity.PalladiumPlayerExtension): only what is called.
package net.threetag.palladium.entity;

public interface PalladiumPlayerExtension {
    FlightHandler palladium$getFlightHandler();
}
