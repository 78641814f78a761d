-- Stand-in for the EMS database (an outside product's schema): one inventory table per service,
-- with the columns that configuration.yml maps, and a few rows.
create table if not exists sms_server (
    server_id integer primary key,
    host_name text,
    description text,
    ip_address text,
    os_name text
);

create table if not exists nms_device (
    device_id integer primary key,
    device_name text,
    description text,
    ip_address text,
    vendor text
);

create table if not exists dbms_instance (
    instance_id integer primary key,
    instance_name text,
    description text,
    db_type text,
    port integer
);

insert into sms_server values
    (1, 'web-01', 'Web server', '192.0.2.11', 'Debian 12'),
    (2, 'app-01', 'Application server', '192.0.2.12', 'Debian 12')
on conflict do nothing;

insert into nms_device values
    (1, 'core-switch', 'Core switch', '198.51.100.1', 'Cisco'),
    (2, 'edge-router', 'Edge router', '198.51.100.2', 'Juniper')
on conflict do nothing;

insert into dbms_instance values
    (1, 'orders-db', 'Orders database', 'PostgreSQL', 5432),
    (2, 'cache-db', null, 'Redis', 6379)
on conflict do nothing;
