-- Stand-in for the ITSM database's CMDB tables (an outside product's schema): only the columns
-- that zeniusQuery.xml reads and writes, and one type with its attributes per configured service.
create table if not exists cmdb_type (
    type_id text primary key,
    p_type_id text,
    type_name text,
    type_desc text,
    type_alias text,
    type_level integer,
    class_id text,
    type_icon text
);

create table if not exists cmdb_attribute (
    attribute_id text primary key,
    class_id text,
    mapping_id text,
    attribute_name text,
    attribute_desc text,
    attribute_type text,
    attribute_text text,
    attribute_value text
);

create table if not exists cmdb_ci (
    ci_id text primary key,
    ci_no text,
    ci_name text,
    ci_desc text,
    ci_status text,
    type_id text,
    automatic boolean,
    mapping_id text
);

create table if not exists cmdb_ci_data (
    ci_id text,
    attribute_id text,
    value text
);

create table if not exists cmdb_ci_history (
    history_id text primary key,
    ci_id text,
    seq integer,
    ci_no text,
    ci_name text,
    ci_status text,
    type_id text,
    class_id text,
    ci_icon text,
    ci_desc text,
    automatic boolean
);

create table if not exists cmdb_ci_data_history (
    history_id text primary key,
    ci_id text,
    seq integer,
    attribute_id text,
    attribute_name text,
    attribute_desc text,
    attribute_type text,
    attribute_text text,
    attribute_value text,
    value text
);

insert into cmdb_type values
    ('type_server', 'type_root', 'Server', 'Servers watched by sms', 'server', 2, 'class_server', 'server.png'),
    ('type_network', 'type_root', 'Network', 'Devices watched by nms', 'network', 2, 'class_network', 'network.png'),
    ('type_database', 'type_root', 'Database', 'Instances watched by dbms', 'database', 2, 'class_database', 'database.png')
on conflict do nothing;

insert into cmdb_attribute values
    ('attr_server_ip', 'class_server', 'ip_address', 'IP', 'IP address', 'inputbox', 'IP address', ''),
    ('attr_server_os', 'class_server', 'os_name', 'OS', 'Operating system', 'inputbox', 'OS name', ''),
    ('attr_network_ip', 'class_network', 'ip_address', 'IP', 'IP address', 'inputbox', 'IP address', ''),
    ('attr_network_vendor', 'class_network', 'vendor', 'Vendor', 'Device vendor', 'inputbox', 'Vendor', ''),
    ('attr_database_type', 'class_database', 'db_type', 'DB type', 'Database product', 'inputbox', 'DB type', ''),
    ('attr_database_port', 'class_database', 'port', 'Port', 'Listening port', 'inputbox', 'Port', '')
on conflict do nothing;
