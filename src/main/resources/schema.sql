-- The table that telriria.TestIprsURL reads pending identities from and stores the IPRS replies in.
-- A new row waits with status '00'; a lookup sets '11' (found), '22' (error) or '44' (ISB-108, asked again).
CREATE TABLE IF NOT EXISTS pel_individual_id (
    identity_number VARCHAR(64) NOT NULL,
    identity_type VARCHAR(32) NOT NULL,
    status VARCHAR(2) NOT NULL DEFAULT '00',
    identity_name VARCHAR(255),
    date_of_birth VARCHAR(64),
    gender VARCHAR(16),
    iprs_photo LONGTEXT,
    iprs_signature LONGTEXT,
    iprs_fingerprint LONGTEXT,
    individual_id VARCHAR(64),
    photo_generated_status VARCHAR(2)
);
