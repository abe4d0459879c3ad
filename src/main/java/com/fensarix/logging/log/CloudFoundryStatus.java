/*
 * JSON block of platform details, filled by LoggingFilter from vcap.application properties and a
 * derived zone.
 */
package com.fensarix.logging.log;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CloudFoundryStatus {

    @JsonProperty
    String name;
    @JsonProperty("space_name")
    String spaceName;
    @JsonProperty("instance_index")
    String instanceIndex;
    @JsonProperty
    String zone;
}
