create table if not exists sys_sequence(
    name    varchar(50) not null primary key,
    value   decimal(28) not null
);
