-- Rows of the bundled guide: one language, one tour with a list of one exhibit and its presentation.
INSERT INTO language (id, langcode, displayname, sortorder, helppresentation_id) VALUES (1, 'en', 'English', 1, NULL);
INSERT INTO uistring (language_id, key, value) VALUES (1, 'imprint.nav.title', 'Imprint');
INSERT INTO sacoentity (id, type, identifier, path) VALUES
    (40, 'SACOAccess', 'access.list', NULL),
    (60, 'SACOPAudio', 'media.welcome', 'media/welcome.mp3');
INSERT INTO sacoentity (id, type, identifier, language_id, displayname, sortorder, sacocontainer_parentcontainer_id, sacocontainer_primaryaccess_id) VALUES
    (1, 'SACOContainer', 'tour.main', 1, 'Main tour', 1, NULL, 40);
INSERT INTO sacoentity (id, type, identifier, accesscode, language_id, displayname, shortdescription, sortorder, sacocontainer_parentcontainer_id) VALUES
    (2, 'SACOExhibit', 'exhibit.welcome', '100', 1, 'Welcome', 'The first exhibit', 1, 1);
INSERT INTO sacoentity (id, type, identifier, language_id, displayname, sortorder, sacopresentation_presentable_id, sacopresentation_autostart, sacostandardpresentation_exhibit_id) VALUES
    (3, 'SACOStandardPresentation', 'pres.welcome', 1, 'Welcome', 1, 60, 1, 2);
