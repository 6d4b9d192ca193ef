-- Schema of SOPHiAContent.sqlite, the database inside each *.sophia document directory.
-- The app opens it read-only (DatabaseOpenHelper) and reads it through document.Document.
--
-- sacoentity holds every entity; "type" is the simple name of its model class (SACOContainer,
-- SACOExhibit, SACOStandardPresentation, SACOGuidingPresentation, SACOAdditionalPresentation,
-- SACOPVideo, SACOPAudio, SACOAStandardImage, SACOAccess, SACOKeypadAccess, SACOAttachAccess).
-- Rows are per language (language_id); a NULL language_id marks a row shared by all languages
-- (images, media, access modules). Columns prefixed with a class name belong to that class;
-- *_id columns reference sacoentity.id. sacocontainer_parentcontainer_id is the container an
-- entity sits in: NULL for a root container (a tour).
-- "path" is a file or directory relative to the document directory (media, image, attach bundle).

CREATE TABLE language (
    id INTEGER PRIMARY KEY,
    langcode TEXT NOT NULL,
    displayname TEXT,
    sortorder INTEGER NOT NULL DEFAULT 0,
    helppresentation_id INTEGER
);

CREATE TABLE uistring (
    language_id INTEGER NOT NULL,
    key TEXT NOT NULL,
    value TEXT,
    PRIMARY KEY (language_id, key)
);

CREATE TABLE sacoentity (
    id INTEGER PRIMARY KEY,
    type TEXT NOT NULL,
    identifier TEXT,
    accesscode TEXT,
    language_id INTEGER,
    displayname TEXT,
    shortdescription TEXT,
    sortorder INTEGER NOT NULL DEFAULT 0,
    path TEXT,
    sacocontainer_parentcontainer_id INTEGER,
    sacocontainer_intropresentation_id INTEGER,
    sacocontainer_primaryaccess_id INTEGER,
    sacoexhibit_image_id INTEGER,
    sacoexhibit_autostartfirstpresentation INTEGER NOT NULL DEFAULT 0,
    sacopresentation_presentable_id INTEGER,
    sacopresentation_autostart INTEGER NOT NULL DEFAULT 0,
    sacostandardpresentation_exhibit_id INTEGER,
    sacostandardpresentation_intro_id INTEGER,
    sacostandardpresentation_outro_id INTEGER,
    sacostandardpresentation_autodismiss INTEGER NOT NULL DEFAULT 0,
    sacoadditionalpresentation_standardpresentation_id INTEGER
);

-- Settings of one entity (see util.ModelUtil for the keys).
CREATE TABLE setting (
    entity_id INTEGER NOT NULL,
    key TEXT NOT NULL,
    value TEXT,
    PRIMARY KEY (entity_id, key)
);
